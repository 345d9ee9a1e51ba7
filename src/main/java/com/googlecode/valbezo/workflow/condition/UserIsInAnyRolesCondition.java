/*
 * Publishes the project-role check as a workflow condition. The container supplies I18nHelper and
 * ProjectRoleManager from the host and the other services from this plugin, and the constructor
 * forwards them in order to UserIsInAnyRolesCheck with the static
 * UserIsInAnyRolesPluginFactory.pluginInfo.
 */
package com.googlecode.valbezo.workflow.condition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyroles.UserIsInAnyRolesCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyroles.UserIsInAnyRolesPluginFactory;

import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyRolesCondition extends UserIsInAnyRolesCheck {
    /**
     * The parameter order matches the super call exactly. A new dependency of
     * UserIsInAnyRolesCheck has to be added both here and in the super call, because the container
     * builds this class through this constructor alone.
     */
    @Inject
    public UserIsInAnyRolesCondition(@ComponentImport I18nHelper i18nHelper, @ComponentImport ProjectRoleManager projectRoleManager,
                                     FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper,
                                     WorkflowUtils workflowUtils,
                                     @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(i18nHelper, projectRoleManager, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils,
                analyticsService, UserIsInAnyRolesPluginFactory.pluginInfo);
    }
}
