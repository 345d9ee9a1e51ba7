/*
 * Publishes the group-membership check as a workflow condition, and its only code is a
 * constructor. That constructor hands GroupManager, I18nHelper and five plugin services to
 * UserIsInAnyGroupsCheck together with the static UserIsInAnyGroupsPluginFactory.pluginInfo, so
 * how group membership is tested is decided in the superclass.
 */
package com.googlecode.valbezo.workflow.condition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanygroups.UserIsInAnyGroupsCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanygroups.UserIsInAnyGroupsPluginFactory;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyGroupsCondition extends UserIsInAnyGroupsCheck {
    @Inject
    public UserIsInAnyGroupsCondition(@ComponentImport GroupManager groupManager, @ComponentImport I18nHelper i18nHelper,
                                      LicenseService licenseService,
                                      FieldCollectionsUtils fieldCollectionsUtils, WorkflowHelper workflowHelper,
                                      WorkflowUtils workflowUtils,
                                      @Qualifier("analyticsService") AnalyticsService analyticsService){
        // The super call passes fieldCollectionsUtils before licenseService, the reverse of this
        // constructor's parameter order. The arguments must follow the superclass constructor's
        // order, not this parameter list.
        super(groupManager, i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils,
                analyticsService, UserIsInAnyGroupsPluginFactory.pluginInfo);
    }
}
