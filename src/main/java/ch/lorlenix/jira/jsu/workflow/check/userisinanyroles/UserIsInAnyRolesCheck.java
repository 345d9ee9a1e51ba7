package ch.lorlenix.jira.jsu.workflow.check.userisinanyroles;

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
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.List;

/**
 * Workflow check that passes only when the calling user plays at least one of the project roles
 * whose names are stored in the descriptor args, in the project of the issue.
 */
public class UserIsInAnyRolesCheck extends AbstractCheck {

	private final ProjectRoleManager projectRoleManager;

	public UserIsInAnyRolesCheck(I18nHelper i18nHelper, ProjectRoleManager projectRoleManager, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService,
								 WorkflowHelper workflowHelper, WorkflowUtils workflowUtils, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
		this.projectRoleManager = projectRoleManager;
	}

	@Override
	public CheckResult performCheck(CheckMode mode, CheckContext context) throws WorkflowException {
		final ApplicationUser callerUser = context.getCallerUser();
		// A missing caller user always fails the check, and the args are not read at all.
		if(callerUser == null) {
			return CheckResult.FALSE;
		}

		final Issue issue = context.getIssue(mode);
		final Project project = issue != null ? issue.getProjectObject() : null;
		// Roles are played per project, so without a project no role can match.
		if(project == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Unable to perform check: the issue has no project");
			}
			return CheckResult.FALSE;
		}

		final List<String> roleNames = UserIsInAnyRolesPluginFactory.getRoleNamesAsList(context.getArgs());

		// A stored name whose role no longer exists is skipped; an empty list always fails.
		for (String roleName : roleNames) {
			final ProjectRole projectRole = projectRoleManager.getProjectRole(roleName);
			if (projectRole != null && projectRoleManager.isUserInProjectRole(callerUser, projectRole, project)) {
				return CheckResult.TRUE;
			}
		}

		return CheckResult.FALSE;
	}

}
