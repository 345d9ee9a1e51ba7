/*
 * Publishes the JQL check as a workflow condition. The container builds it through the @Inject
 * constructor, and every dependency goes straight to JqlCheck along with
 * JqlPluginFactory.pluginInfo, so running the query and deciding the outcome live in the
 * superclass.
 */
package com.googlecode.valbezo.workflow.condition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.jql.JqlEngine;
import ch.lorlenix.jira.jsu.workflow.check.jql.JqlCheck;
import ch.lorlenix.jira.jsu.workflow.check.jql.JqlPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class JqlCondition extends JqlCheck {

    /**
     * Only I18nHelper is a host service. The rest, including JqlEngine and
     * ConditionCheckerFactory, come from this plugin, with AnalyticsService chosen by its bean
     * name.
     */
    @Inject
    public JqlCondition(@ComponentImport I18nHelper i18nHelper, ConditionCheckerFactory conditionCheckerFactory,
                        FieldCollectionsUtils fieldCollectionsUtils, JqlEngine jqlEngine,
                        LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils,
                        @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // pluginInfo is read from a static field rather than injected, so every instance receives
        // the same object.
        super(i18nHelper, conditionCheckerFactory, fieldCollectionsUtils, jqlEngine, licenseService, workflowHelper,
                workflowUtils, analyticsService, JqlPluginFactory.pluginInfo);
    }
}
