/*
 * Decides a workflow check by testing whether the calling user's key is among the user keys stored
 * in the descriptor arguments. Parsing of that stored list is left to
 * UserIsInAnyUsersPluginFactory.getUserKeysAsList, so the storage format is defined by that
 * factory. The mode argument is not consulted, and the result is only ever TRUE or FALSE.
 */
package ch.lorlenix.jira.jsu.workflow.check.userisinanyusers;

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

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;

public class UserIsInAnyUsersCheck extends AbstractCheck {

	public UserIsInAnyUsersCheck(I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils,
								 AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
	}
	
	@Override
	public CheckResult performCheck(CheckMode mode, CheckContext context) throws WorkflowException {
		final ApplicationUser callerUser = context.getCallerUser();
		// Without a caller user there is no key to compare, so the check fails instead of passing.
		if(callerUser == null) {
			return CheckResult.FALSE;
		}
		
		// A blank or missing userKeys argument yields an empty list, so every caller then fails
		// below.
		final List<String> userKeys = UserIsInAnyUsersPluginFactory.getUserKeysAsList(context.getArgs());
		
		// Exact string match against the stored keys; e.g. stored "a@@b" becomes [a, b], so key
		// "b" passes while "B" or "a@@b" does not.
		if(userKeys.contains(callerUser.getKey())) {
			return CheckResult.TRUE;
		}
		else {
			return CheckResult.FALSE;
		}
	}

}
