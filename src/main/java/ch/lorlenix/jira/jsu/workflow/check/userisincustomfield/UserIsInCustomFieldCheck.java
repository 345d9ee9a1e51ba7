package ch.lorlenix.jira.jsu.workflow.check.userisincustomfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;

/**
 * Base implementation to perform a UserIsInCustomField condition.
 */
public abstract class UserIsInCustomFieldCheck extends AbstractCheck
{

	public UserIsInCustomFieldCheck(I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper,
			WorkflowUtils workflowUtils, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo)
	{
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
	}

	/**
	 * If the caller matches the field value, or any element of a collection value, the result is
	 * allowUserInField. Otherwise, including when the field is empty, it is the negation. For
	 * example, allowUserInField=false with the caller in the field fails.
	 */
	@Override
	public CheckResult performCheck(CheckMode mode, CheckContext context) throws WorkflowException
	{
		CheckResult checkResult = CheckResult.FALSE;

		ApplicationUser user = context.getCallerUser();
		if (user == null)
		{
			// A missing caller fails the check whatever allowUserInField is set to.
			if (LOG.isWarnEnabled())
			{
				LOG.warn("Unable to perform check");
			}
			return checkResult;
		}

		boolean allowUser = false;
		String fieldKey = context.getArgValue("fieldsList");
		boolean allowUserInField = UserIsInCustomFieldPluginFactory.getAllowUserInField(context.getArgs());

		Field field = getWorkflowUtils().getFieldFromKey(fieldKey);
		Issue issue = context.getIssue(mode);
		Object fieldValue = getWorkflowUtils().getFieldValueFromIssue(issue, field);

		// if the custom field is empty, the allowUserInField parameter (allow True means it's not allowed to perform the action) is returned opposite (User is not in the field)
		if (getWorkflowUtils().isEmptyValue(fieldValue))
		{
			allowUser = !allowUserInField;
		}
		else
		{
			// if the custom field is multi-select, at least one user must match the current user
			if (fieldValue instanceof Collection)
			{
				for (Object value : (Collection<?>) fieldValue)
				{
					// Each element's result overwrites the previous one. The value only sticks
					// because the loop stops at the first match; without the break, a later
					// non-matching element would flip it back.
					allowUser = compareValues(value, user, allowUserInField);
					// break the for if at least one user in the custom field list matches the current user
					if (allowUser == allowUserInField)
					{
						break;
					}
				}
			}
			// for single-selected custom field, the user must match the current user
			else
			{
				allowUser = compareValues(fieldValue, user, allowUserInField);
			}
		}

		if(allowUser)
		{
			checkResult = CheckResult.TRUE;
		}
		return checkResult;
	}

	// compare the value passed in argument with the current user
	private boolean compareValues(Object fieldValue, ApplicationUser user, boolean allowUserInField)
	{
		// The default means "no match". A String value is compared with the username, and any
		// other value is compared by equals against the ApplicationUser itself.
		boolean result = !allowUserInField;
		if (fieldValue instanceof String)
		{
			if (fieldValue.equals(user.getUsername()))
			{
				result = allowUserInField;
			}
		}
		else
		{
			if (fieldValue.equals(user))
			{
				result = allowUserInField;
			}
		}
		return result;
	}
}
