/*
 * Checks that the issues related to the current issue all have allowed statuses. The relation
 * comes from the check's arguments: issue links by default, or the parent or sub-tasks when the
 * scope is PARENT. A configured field can bypass the check, because any non-empty value in it on
 * the issue makes the check pass at once. When a related issue's status is not allowed, the check
 * throws InvalidInputException with the custom message or a generated one; otherwise it returns
 * TRUE.
 */
package ch.lorlenix.jira.jsu.workflow.check.linkedstatus;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.IssueUtil;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public abstract class LinkedStatusCheck extends AbstractCheck {

	private final FieldManager fieldManager;
	private final ConstantsManager constantsManager;
	private final LinkedIssueUtil linkedIssueUtil;
	private final IssueUtil issueUtil;

	public LinkedStatusCheck(final ConstantsManager constantsManager, final FieldManager fieldManager, final I18nHelper i18nHelper,
							 final FieldCollectionsUtils fieldCollectionsUtils, final LicenseService licenseService, final LinkedIssueUtil linkedIssueUtil,
							 final WorkflowHelper workflowHelper, final WorkflowUtils workflowUtils, final IssueUtil issueUtil,
							 final AnalyticsService analyticsService, final AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
		this.constantsManager = constantsManager;
		this.fieldManager = fieldManager;
		this.linkedIssueUtil = linkedIssueUtil;
		this.issueUtil = issueUtil;
	}

	@Override
	public CheckResult performCheck(final CheckMode mode, final CheckContext context) throws WorkflowException {

		final Issue issue = context.getIssue(mode);
		final Field field = WorkflowParamsUtil.getField(fieldManager, context.getArgs());
		final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

		// A value in the configured field overrides the status check
		if (field != null) {
			final Object fieldValue = getWorkflowUtils().getFieldValueFromIssue(issue, field);
			if (!"".equals(fieldValue) && fieldValue != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Field " + field.getName() + " has a value: " + fieldValue + ". Not checking statuses.");
				}
				return CheckResult.TRUE;
			}
		}

		final ScopeType scopeType = WorkflowParamsUtil.getScopeType(context.getArgs());

		// Get linked issues (depending on scope)
		Collection<Issue> linkedIssues = null;
		// The allowed statuses can hold several entries, because the factory stores "status" as a
		// multi-value parameter.
		Collection<Status> allowedStatuses = WorkflowParamsUtil.getMultipleStatuses(constantsManager, context.getArgs());
		Field statusField = fieldManager.getField("status");
		String linkEndText = null;

		// Get linked issues (depending on relation)
		if (scopeType == null || scopeType == ScopeType.ISSUE_LINKING) {
			LinkEnd linkEnd = WorkflowParamsUtil.getLinkEnd(context.getArgs());
			linkedIssues = linkedIssueUtil.getLinkedIssues(issue, linkEnd, context.getCallerUser());
			linkEndText = linkEnd.getUserfriendlyName();
		} else if (scopeType == ScopeType.PARENT) {
			ScopeTarget scopeTarget = WorkflowParamsUtil.getScopeTarget("destination", context.getArgs());
			switch (scopeTarget) {
				case PARENT:
					// A sub-task's parent becomes a one-element collection, and an issue with no
					// parent gets an empty collection instead of null.
					linkedIssues = issue.getParentObject() != null ? Collections.singleton(issue.getParentObject()) : Collections.emptyList(); //could be null
					linkEndText = "Parent of sub-task";
					break;
				case SUB_TASK:
					linkedIssues = issue.getSubTaskObjects();
					linkEndText = "Sub-Tasks";
					break;
				default:
					// Under the PARENT scope only the PARENT and SUB_TASK targets are accepted.
					// Other targets, and other scope types, fail with IllegalArgumentException
					// rather than a validation message.
					throw new IllegalArgumentException("ScopeTarget." + scopeTarget + " not supported for ScopeType.PARENT .");
			}
		} else {
			throw new IllegalArgumentException("ScopeType." + scopeType + " not supported.");
		}

		// Get statuses of linked issues
		Collection<Status> linkedStatuses = issueUtil.getValues(linkedIssues, statusField, null);

		// Check if all statuses are allowed
		for (Status status : linkedStatuses) {
			if (!allowedStatuses.contains(status)) {
				String msg;
				// A custom message that is null, empty or whitespace falls back to the generated
				// message.
				if (StringUtils.isNotBlank(customErrorMessage)) {
					msg = customErrorMessage;
				} else {
					msg = buildValidationFailedMessage(linkEndText, allowedStatuses, field);
				}
				throw new InvalidInputException(msg);
			}
		}

		return CheckResult.TRUE;
	}

	/**
	 * Builds the default failure text. Example: link end text 'Sub-Tasks', allowed statuses Done
	 * and Closed, and bypass field 'Note' give: All issues which are linked as 'Sub-Tasks' must
	 * have one of the following statuses: Done, Closed. You can override this check, by setting a
	 * value to Note.
	 */
	private String buildValidationFailedMessage(String linkEndText, Collection<Status> allowedStatuses, Field field) {
		StringBuilder strbuf = new StringBuilder("All issues which are linked as '");
		strbuf.append(linkEndText);
		strbuf.append("' must have one of the following statuses: ");
		// The flag puts a separator before every name except the first, so the list has no leading
		// comma.
		boolean first = true;
		for (Status allowedStatus : allowedStatuses) {
			if (first) {
				first = false;
			} else {
				strbuf.append(", ");
			}
			strbuf.append(allowedStatus.getName());
		}
		if (field != null) {
			strbuf.append(". You can override this check, by setting a value to ");
			strbuf.append(field.getName());
		}
		strbuf.append(".");
		return strbuf.toString();
	}



}
