/*
 * Reuses the user-list check from UserIsInAnyUsersCheck as its own component and adds no methods.
 * Its only difference from the superclass is the analytics plugin info it passes, taken from
 * UserIsInAnyUsersPreconditionPluginFactory, so all behaviour comes from the class it extends.
 */
package ch.lorlenix.jira.jsu.workflow.function.userisinanyusers;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyusers.UserIsInAnyUsersCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyusers.UserIsInAnyUsersPreconditionPluginFactory;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lets the Atlassian Spring Scanner register the class as a component with an injected
 * constructor.
 */
@Scanned
public class UserIsInAnyUsersPreconditionFunction extends UserIsInAnyUsersCheck {

    @Inject
    public UserIsInAnyUsersPreconditionFunction(@ComponentImport GroupManager groupManager,
                                                @ComponentImport I18nHelper i18nHelper,
                                                FieldCollectionsUtils fieldCollectionsUtils,
                                                LicenseService licenseService,
                                                WorkflowHelper workflowHelper,
                                                WorkflowUtils workflowUtils,
                                                @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Passes i18nHelper, the plugin helper beans and analyticsService, then the precondition
        // factory's static pluginInfo.
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, UserIsInAnyUsersPreconditionPluginFactory.pluginInfo);
    }
}
