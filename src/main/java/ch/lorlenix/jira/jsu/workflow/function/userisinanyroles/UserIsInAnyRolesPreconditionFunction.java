/*
 * Reuses the project-role check from UserIsInAnyRolesCheck as its own component and adds no
 * methods. It differs from the class it extends only in the analytics plugin info passed up, taken
 * from UserIsInAnyRolesPreconditionPluginFactory, so all behaviour comes from the superclass.
 */
package ch.lorlenix.jira.jsu.workflow.function.userisinanyroles;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyroles.UserIsInAnyRolesCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyroles.UserIsInAnyRolesPreconditionPluginFactory;

import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Marks the class for the Atlassian Spring Scanner so that its constructor is wired by injection.
 */
@Scanned
public class UserIsInAnyRolesPreconditionFunction extends UserIsInAnyRolesCheck {

    @Inject
    public UserIsInAnyRolesPreconditionFunction(@ComponentImport I18nHelper i18nHelper,
                                                @ComponentImport ProjectRoleManager projectRoleManager,
                                                FieldCollectionsUtils fieldCollectionsUtils,
                                                LicenseService licenseService,
                                                WorkflowHelper workflowHelper,
                                                WorkflowUtils workflowUtils,
                                                @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Arguments are forwarded in the order this constructor declares them, then the
        // precondition factory's static pluginInfo is appended.
        super(i18nHelper, projectRoleManager, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, UserIsInAnyRolesPreconditionPluginFactory.pluginInfo);
    }
}
