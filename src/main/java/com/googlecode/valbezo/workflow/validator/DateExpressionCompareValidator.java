package com.googlecode.valbezo.workflow.validator;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare.DateExpressionCompareCheck;
import ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare.DateExpressionComparePluginFactory;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exposes DateExpressionCompareCheck as a validator. This class holds only the wiring and the date
 * expression compare plugin info.
 */
@Scanned
public class DateExpressionCompareValidator extends DateExpressionCompareCheck {
    /**
     * ApplicationProperties and I18nHelper come from the host. The qualifier picks the
     * AnalyticsService bean named "analyticsService".
     */
    @Inject
    public DateExpressionCompareValidator(@ComponentImport ApplicationProperties applicationProperties, @ComponentImport I18nHelper i18nHelper,
                                          LicenseService licenseService, WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils,
                                          ConditionCheckerFactory conditionCheckerFactory, WorkflowHelper workflowHelper,
                                          @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Positional arguments in the superclass order. The factory's static pluginInfo goes last.
        super(applicationProperties, i18nHelper, licenseService, workflowUtils, fieldCollectionsUtils, conditionCheckerFactory,
                workflowHelper, analyticsService, DateExpressionComparePluginFactory.pluginInfo);
    }
}
