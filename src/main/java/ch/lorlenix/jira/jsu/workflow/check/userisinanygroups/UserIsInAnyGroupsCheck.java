package ch.lorlenix.jira.jsu.workflow.check.userisinanygroups;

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

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;

/**
 * Workflow check that passes only when the calling user is a member of at least one of the groups
 * whose names are stored in the descriptor args.
 */
public class UserIsInAnyGroupsCheck extends AbstractCheck {

	private final GroupManager groupManager;

	public UserIsInAnyGroupsCheck(GroupManager groupManager, I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService,
								  WorkflowHelper workflowHelper, WorkflowUtils workflowUtils, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
		this.groupManager = groupManager;
	}

	@Override
	public CheckResult performCheck(CheckMode mode, CheckContext context) throws WorkflowException {
		final ApplicationUser callerUser = context.getCallerUser();
		// A missing caller user always fails the check, and the args are not read at all.
		if(callerUser == null) {
			return CheckResult.FALSE;
		}

		final List<String> groupNames = UserIsInAnyGroupsPluginFactory.getGroupNamesAsList(context.getArgs());

		// The first group the caller belongs to decides. A group that no longer exists is not a
		// match, and an empty list always fails.
		for (String groupName : groupNames) {
			if (groupManager.isUserInGroup(callerUser, groupName)) {
				return CheckResult.TRUE;
			}
		}

		return CheckResult.FALSE;
	}

}
