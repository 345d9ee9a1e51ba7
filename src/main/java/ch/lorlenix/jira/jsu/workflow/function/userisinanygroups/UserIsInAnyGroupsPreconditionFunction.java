/*
 * Reuses the group-membership check from UserIsInAnyGroupsCheck as its own component and adds no
 * methods. It differs from the class it extends only in the analytics plugin info it hands to the
 * superclass, taken from UserIsInAnyGroupsPreconditionPluginFactory, so all behaviour comes from
 * the superclass.
 */
package ch.lorlenix.jira.jsu.workflow.function.userisinanygroups;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanygroups.UserIsInAnyGroupsCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanygroups.UserIsInAnyGroupsPreconditionPluginFactory;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lets the Atlassian Spring Scanner pick the class up as a component, so that this constructor can
 * be injected.
 */
@Scanned
public class UserIsInAnyGroupsPreconditionFunction extends UserIsInAnyGroupsCheck {

    @Inject
    public UserIsInAnyGroupsPreconditionFunction(@ComponentImport GroupManager groupManager,
                                                 @ComponentImport I18nHelper i18nHelper,
                                                 FieldCollectionsUtils fieldCollectionsUtils,
                                                 LicenseService licenseService,
                                                 WorkflowHelper workflowHelper,
                                                 WorkflowUtils workflowUtils,
                                                 @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // The superclass takes groupManager before i18nHelper, the same order as here, followed by
        // the precondition factory's static pluginInfo.
        super(groupManager, i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, UserIsInAnyGroupsPreconditionPluginFactory.pluginInfo);
    }
}
