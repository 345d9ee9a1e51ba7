/*
 * Publishes the field-value check as a workflow condition. The container builds it through the
 * @Inject constructor, which hands I18nHelper, ConditionCheckerFactory, FieldTypeConverter and the
 * shared plugin services to ValueFieldCheck together with the static
 * ValueFieldPluginFactory.pluginInfo. All checking is done by the superclass.
 */
package com.googlecode.valbezo.workflow.condition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.valuefield.ValueFieldCheck;
import ch.lorlenix.jira.jsu.workflow.check.valuefield.ValueFieldPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class ValueFieldCondition extends ValueFieldCheck {
    @Inject
    public ValueFieldCondition(@ComponentImport I18nHelper i18nHelper, ConditionCheckerFactory conditionCheckerFactory, FieldCollectionsUtils fieldCollectionsUtils,
                               FieldTypeConverter fieldTypeConverter, LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils,
                               @Qualifier("analyticsService") AnalyticsService analyticsService){
        // Arguments follow the parameter list one for one and end with pluginInfo. pluginInfo is
        // read from the factory's static field rather than injected, so every instance shares it.
        super(i18nHelper, conditionCheckerFactory, fieldCollectionsUtils, fieldTypeConverter, licenseService, workflowHelper, workflowUtils,
                analyticsService, ValueFieldPluginFactory.pluginInfo);
    }

}
