/*
 * Runs as a workflow post function that creates a new issue from the transitioned (origin) issue
 * and then ties the two together. executeFunction converts the raw arguments, reads the scope, and
 * asks shouldCreateIssueBePerformed whether the feature is enabled and the destination issue type
 * fits. If so, it creates the issue as the switcher's execution user and hands both issues to
 * performLinking. performLinking dispatches on the scope type to a plain issue link, a
 * parent/sub-task link or an epic link; each path logs a warning and leaves the new issue unlinked
 * when its preconditions fail. Exceptions from creation or linking are logged and rethrown as
 * WorkflowException.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.FeatureEnabledHelper;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.scope.Scope;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.workflow.function.AbstractPreserveChangesPostFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConversionEngine;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateLinkedIssueFunction extends AbstractPreserveChangesPostFunction {

	/**
	 * Argument key naming the custom field whose value decides, through FeatureEnabledHelper,
	 * whether the new issue is created at all.
	 */
	static final String FIELD_ENABLING_CUSTOM_FIELD_ID = "field.enablingCustomFieldId";
	@Deprecated	static final String FIELD_LINK_END_CONFIG_ID = "field.linkEndConfigId";

	private static final String LOG_FMT_LINKING_ERR_LINK_TYPE_MIS_CONFIGURED = "No issue link type configured, hence no issue linking will be made between origin '{}' and new issue '{}'.";

	// Parent link errors:
	private static final String LOG_FMT_LINKING_ERR_SUB_TASK_LINK_CANNOT_BE_SUB_TASK = "Sub-Task linking not possible: '{}' cannot be a Sub-Task!";
	private static final String LOG_FMT_LINKING_ERR_SUB_TASK_LINK_MUST_BE_SUB_TASK = "Sub-Task linking not possible: '{}' must be a Sub-Task!";
	private static final String LOG_FMT_LINKING_ERR_SUB_TASK_LINK_MUST_BE_SAME_PROJECT = "Sub-Task linking not possible: both issues must be of the same project!";

	// Epic link errors:
	private static final String LOG_FMT_LINKING_ERR_EPIC_LINK_NOT_AN_EPIC = "Epic linking is not possible: '{}' is not an epic!";
	private static final String LOG_FMT_LINKING_ERR_EPIC_LINK_CANNOT_BE_AN_EPIC = "Epic linking is not possible: '{}' cannot be an epic!";
	private static final String LOG_FMT_LINKING_ERR_EPIC_LINK_DOE_NOT_AN_EPIC_FIELD = "Issue '{}' does not have the 'Epic Link' Field!!!";

	// errors on creating new issue as Sub-Task or setting the Sub-Task's parent
	private static final String LOG_FMT_NEW_ISSUE_ERR_SUB_TASK_ORIGIN_SUB_TASK = "New issue to be created is of issue type Sub-Task. Origin issue '{}' cannot be a Sub-Task!";
	private static final String LOG_FMT_NEW_ISSUE_ERR_SUB_TASK_ORIGIN_NOT_SAME_PROJECT = "New issue to be created is of issue type Sub-Task. Destination project and project of origin issue '{}' must be the same!";

	// caller user errors
	private static final String LOG_FMT_CALLER_USER_UNRESOLVED = "CallerUser unresolved [callerKey={}].";

	// Linking completed logs
	private static final String LOG_FMT_NEW_ISSUE_LINK_CREATED = "Created link of issue '{}' to new issue '{}' with link end='{}'.";

	private final CustomFieldManager customFieldManager;
	private final IssueLinkManager issueLinkManager;
	private final SubTaskManager subTaskManager;
	private final IssueTypeManager issueTypeManager;
	private final UserManager userManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	/**
	 * Used both by the precondition check (destination issue type and project) and by the creation
	 * itself, so both read the same converted arguments.
	 */
	private final CreateIssueOperation createIssueOperation;
	private final EpicHelper epicHelper;
	private final WorkflowUtils workflowUtils;

	@Autowired
	public CreateLinkedIssueFunction(@ComponentImport final CustomFieldManager customFieldManager,
			@ComponentImport final IssueLinkManager issueLinkManager,
			@ComponentImport final IssueTypeManager issueTypeManager,
			@ComponentImport final JiraAuthenticationContext jiraAuthenticationContext,
			@ComponentImport final SubTaskManager subTaskManager,
			@ComponentImport final UserManager userManager,
			final CreateIssueOperation createIssueOperation,
			final EpicHelper epicHelper,
			final LicenseService licenseService,
			final WorkflowUtils workflowUtils,
			@Qualifier("analyticsService") AnalyticsService analyticsService) {
		super(licenseService, analyticsService, CreateLinkedIssueFunctionPluginFactory.pluginInfo);
		this.customFieldManager = customFieldManager;
		this.issueLinkManager = issueLinkManager;
		this.issueTypeManager = issueTypeManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.subTaskManager = subTaskManager;
		this.userManager = userManager;
		this.createIssueOperation = createIssueOperation;
		this.epicHelper = epicHelper;
		this.workflowUtils = workflowUtils;
	}

	@Override
	protected void executeFunction(
			final Map<String, Object> transientVars,
			final Map<String, String> args,
			final PropertySet ps,
			final IssueChangeHolder holder)
			throws WorkflowException {

		// apply the configured conversions to the workflow arguments
		final Map<String, String> convertedArgs = WorkflowParamsConversionEngine.applyConversions(args,
				CreateLinkedIssueFunctionPluginFactory.WORKFLOW_PARAMS_CONVERTERS);

		// Scope is read from the converted arguments, not the raw ones, so the conversions also
		// decide which linking path runs later.
		final Scope scope = WorkflowParamsUtil.getScope(convertedArgs);
		final MutableIssue originIssue = getIssue(transientVars);

		// check whether the issue creation is enabled and possible
		if (shouldCreateIssueBePerformed(originIssue, transientVars, convertedArgs)) {
			// A null caller is only warned about, not treated as an error; the null is still
			// passed on to the switcher.
			final ApplicationUser caller = getCallerUser(transientVars, convertedArgs);

			if (caller == null && log.isWarnEnabled()) {
                log.warn(LOG_FMT_CALLER_USER_UNRESOLVED, getCallerKey(transientVars, convertedArgs));
            }
			try {
				// create the new issue as defined in the post function's properties
				final ApplicationUser createIssueAsUser = WorkflowParamsUtil.getApplicationUser(userManager,
						"createIssueAsUser", convertedArgs);

                // Try-with-resources closes the switcher on every exit from this block, including
                // exceptions thrown by creation or linking.
                try (final AuthenticationContextSwitcher switcher = new AuthenticationContextSwitcher(
                        jiraAuthenticationContext, caller, createIssueAsUser)) {
                    // The same execution user is later passed to performLinking, so the link or
                    // field change is made as the user that created the issue.
                    final MutableIssue newIssue = createIssueOperation.createIssue(originIssue, switcher.getExecutionUser(), transientVars, convertedArgs, holder);

                    // A null result skips linking silently; nothing here logs or reports it.
                    if (newIssue != null) {
                        performLinking(originIssue, newIssue, scope, switcher.getExecutionUser());
                    }
                }
			} catch (Exception e) {
                // Catches checked exceptions from performLinking too; the WorkflowException
                // carries only the message, so the stack trace appears only in this log entry.
                log.error(e.getMessage(), e);
				throw new WorkflowException(e.getMessage());
			}
		}
	}

	private boolean shouldCreateIssueBePerformed(final MutableIssue originIssue, final Map<String, Object> transientVars, final Map<String, String> args)
	{
		// First gate: with the feature disabled, nothing is created and no warning is logged.
		boolean isEnabled = FeatureEnabledHelper.isFeatureEnabled(customFieldManager, originIssue, args, FIELD_ENABLING_CUSTOM_FIELD_ID);
		if (!isEnabled) {
			return false;
		}

		final String issueTypeId = createIssueOperation.getIssueTypeId(originIssue, args);
		final IssueType destinationIssueType = issueTypeManager.getIssueType(issueTypeId);
		// An issue type id that does not resolve also ends the function quietly, without a log
		// entry.
		if (destinationIssueType == null) {
			return false;
		}
		// A sub-task cannot be created under a sub-task or in another project, so both cases are
		// rejected here, before any issue exists.
		if (destinationIssueType.isSubTask()) {
			// origin issue must not be a sub-task then
			final IssueType originIssueType = originIssue.getIssueType();
			if (originIssueType != null && originIssueType.isSubTask()) {
				log.warn(LOG_FMT_NEW_ISSUE_ERR_SUB_TASK_ORIGIN_SUB_TASK, originIssue.getKey());
				return false;
			}
			// projects must be equal
			long destinationProjectId = createIssueOperation.getProjectId(originIssue, transientVars, args);
			Long originProjectId = originIssue.getProjectId();
			// The Long is unboxed for the comparison, so ids are compared by value; a null origin
			// project skips the check. Example: origin project 10000, destination 10001 gives a
			// warning and false.
			if (originProjectId != null && originProjectId != destinationProjectId) {
				log.warn(LOG_FMT_NEW_ISSUE_ERR_SUB_TASK_ORIGIN_NOT_SAME_PROJECT, originIssue.getKey());
				return false;
			}
		}
		return true;
	}

	private void performLinking(final MutableIssue originIssue,	final MutableIssue newIssue,
								final Scope scope, final ApplicationUser user) throws Exception {

		// Scope types other than these three fall to default, so the new issue is created but left
		// unlinked.
		switch (scope.getScopeType()) {
			case ISSUE_LINKING:
				performLinkingIssueLinking(originIssue, newIssue, scope, user);
				break;

			case PARENT:
				performLinkingParentSubTask(originIssue, newIssue, user);
				break;

			case EPIC:
				performLinkingEpic(originIssue, newIssue, scope, user);
				break;
			default:
				break;
		}
	}

	private void performLinkingIssueLinking(final MutableIssue originIssue,	final MutableIssue newIssue,
											final Scope scope, final ApplicationUser user) throws Exception {

		final LinkEnd linkEnd = scope.getDestinationLinkEnd();
		// link to new issue
		if (linkEnd != null) {
			// If the user selected "Outward", the new issue is created as link *target* while the original
			// issue is link *source*.
			if (LinkEnd.LinkDirection.OUTWARD == linkEnd.getLinkDirection()) {
				// The arguments are source id, destination id, link type id, a null sequence and
				// the acting user.
				issueLinkManager.createIssueLink(originIssue.getId(), newIssue.getId(), linkEnd.getLinkType().getId(),
						null, user);
			} else {
				issueLinkManager.createIssueLink(newIssue.getId(), originIssue.getId(), linkEnd.getLinkType().getId(),
						null, user);
			}
			if (log.isInfoEnabled()) {
                log.info(LOG_FMT_NEW_ISSUE_LINK_CREATED, originIssue.getKey(), newIssue.getKey(), linkEnd.getUserfriendlyName());
            }
		} else {
			// Without a configured link end the new issue still exists; only this warning records
			// that no link was made.
			log.warn(LOG_FMT_LINKING_ERR_LINK_TYPE_MIS_CONFIGURED, originIssue.getKey(), newIssue.getKey());
		}
	}

	private void performLinkingParentSubTask(final MutableIssue originIssue, final MutableIssue newIssue,
											 final ApplicationUser user) throws Exception {

		// origin issue must not be Sub-Task
		final IssueType originIssueType = originIssue.getIssueType();
		// Checked again here because this path applies whatever the destination issue type is;
		// shouldCreateIssueBePerformed only checks sub-task destinations.
		if (originIssueType != null && originIssueType.isSubTask()) {
			log.warn(LOG_FMT_LINKING_ERR_SUB_TASK_LINK_CANNOT_BE_SUB_TASK, originIssue.getKey());
			return;
		}

		// new issue must be Sub-Task
		final IssueType newIssueType = newIssue.getIssueType();
		if (newIssueType != null && newIssueType.isSubTask()) {
			// Objects.equals tolerates null project ids, and two nulls count as equal, so the link
			// is then attempted.
			if (!Objects.equals(originIssue.getProjectId(), newIssue.getProjectId())) {
				log.warn(LOG_FMT_LINKING_ERR_SUB_TASK_LINK_MUST_BE_SAME_PROJECT);
				return;
			}
			// Makes the origin issue the parent of the new sub-task.
			subTaskManager.createSubTaskIssueLink(originIssue, newIssue, user);
		} else {
			// A non-sub-task new issue, or one with a null issue type, cannot be parented and is
			// only logged.
			log.warn(LOG_FMT_LINKING_ERR_SUB_TASK_LINK_MUST_BE_SUB_TASK, newIssue.getKey());
		}
	}

	private void performLinkingEpic(final MutableIssue originIssue, final MutableIssue newIssue,
									final Scope scope, final ApplicationUser user) {

		// EPIC means the new issue is the epic and the origin joins it; ISSUE_IN_EPIC means the
		// origin is the epic and the new issue joins it.
		switch (scope.getDestinationScopeTarget()) {
			case EPIC:
				performLinkingEpicDestinationScopeTargetEpic(originIssue, newIssue, user);
				break;

			case ISSUE_IN_EPIC:
				performLinkingEpicDestinationScopeTargetIssueInEpic(originIssue, newIssue, user);
				break;
			default:
				break;

		}
	}

	private void performLinkingEpicDestinationScopeTargetEpic(final MutableIssue originIssue, final MutableIssue newIssue,
															  final ApplicationUser user) {
		// the new issue is the epic; link the origin issue to it
		setEpicLink(newIssue, originIssue, user);
	}
	
	private void performLinkingEpicDestinationScopeTargetIssueInEpic(final MutableIssue originIssue, final MutableIssue newIssue,
																	 final ApplicationUser user) {
		// the origin issue is the epic; link the new issue to it
		setEpicLink(originIssue, newIssue, user);
	}
	
	/**
	 * The epic must be an epic and the linked issue must not be one; either failure, or a missing
	 * epic link field, logs a warning and changes nothing.
	 */
	private void setEpicLink(MutableIssue epicIssue, MutableIssue issueToLinkToEpic, ApplicationUser user) {
		if (!epicHelper.isEpic(epicIssue)) {
			log.warn(LOG_FMT_LINKING_ERR_EPIC_LINK_NOT_AN_EPIC, epicIssue.getKey());
			return;
		}
		if (epicHelper.isEpic(issueToLinkToEpic)) {
			log.warn(LOG_FMT_LINKING_ERR_EPIC_LINK_CANNOT_BE_AN_EPIC, issueToLinkToEpic.getKey());
			return;
		}

		// get the 'Epic Link' Field of 'issueToLinkToEpic':
		CustomField epicLinkField = getEpicLinkField(issueToLinkToEpic);
		if (epicLinkField == null) {
			// No 'Epic Link' field available in the issue to link
			log.warn(LOG_FMT_LINKING_ERR_EPIC_LINK_DOE_NOT_AN_EPIC_FIELD, issueToLinkToEpic.getKey());
			return;
		}

		// Set epic link on issue to epic:
		workflowUtils.setFieldValue(user, issueToLinkToEpic, epicLinkField, epicIssue, null);
	}

	/**
	 * Scans the custom fields the manager returns for this issue and returns the first whose type
	 * key matches the epic link type, or null if none does.
	 */
	private CustomField getEpicLinkField(MutableIssue issue)
	{
		final List<CustomField> allCustomFields = customFieldManager.getCustomFieldObjects(issue);
		for (CustomField customField : allCustomFields) {
			// The constant is on the left, so a null type key simply fails the match instead of
			// throwing.
			if ("com.pyxis.greenhopper.jira:gh-epic-link".equals(customField.getCustomFieldType().getKey())) {
				return customField;
			}
		}
		return null;
	}
}
