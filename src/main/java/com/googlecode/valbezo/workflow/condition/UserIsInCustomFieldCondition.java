/*
 * Publishes the user-in-custom-field check as a workflow condition with no logic of its own. The
 * constructor forwards its six dependencies, in the same order, to UserIsInCustomFieldCheck along
 * with the static UserIsInCustomFieldPluginFactory.pluginInfo.
 */
package com.googlecode.valbezo.workflow.condition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisincustomfield.UserIsInCustomFieldCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisincustomfield.UserIsInCustomFieldPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInCustomFieldCondition extends UserIsInCustomFieldCheck {
    /**
     * I18nHelper is the only service imported from the host. The others come from this plugin's
     * container, with the analyticsService bean chosen by name.
     */
    @Inject
    public UserIsInCustomFieldCondition(@ComponentImport I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils,
                                        LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils,
                                        @Qualifier("analyticsService") AnalyticsService analyticsService){
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService,
                UserIsInCustomFieldPluginFactory.pluginInfo);
    }
}
