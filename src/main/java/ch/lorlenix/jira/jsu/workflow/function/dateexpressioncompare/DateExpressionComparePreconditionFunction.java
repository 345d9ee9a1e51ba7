/*
 * Exposes the date-expression-compare check as a workflow precondition by passing injected
 * services to DateExpressionCompareCheck along with the precondition plugin info. The superclass
 * does all evaluation, and this class adds no behaviour of its own.
 */
package ch.lorlenix.jira.jsu.workflow.function.dateexpressioncompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare.DateExpressionCompareCheck;
import ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare.DateExpressionComparePreconditionPluginFactory;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Spring Scanner registers this class, so its constructor below is used for injection.
 */
@Scanned
public class DateExpressionComparePreconditionFunction extends DateExpressionCompareCheck {

    /**
     * ComponentImport parameters are host application services. The unannotated ones are this
     * plugin's beans, and the Qualifier picks the analyticsService bean by name.
     */
    @Inject
    public DateExpressionComparePreconditionFunction(
        @ComponentImport ApplicationProperties applicationProperties,
        @ComponentImport I18nHelper i18nHelper,
        LicenseService licenseService,
        WorkflowUtils workflowUtils,
        FieldCollectionsUtils fieldCollectionsUtils,
        ConditionCheckerFactory conditionCheckerFactory,
        WorkflowHelper workflowHelper,
        @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // Arguments are passed in the superclass constructor's order. The pluginInfo from
        // DateExpressionComparePreconditionPluginFactory is the only value not injected, and it
        // links the shared check to this precondition's plugin factory.
        super(applicationProperties,
            i18nHelper,
            licenseService,
            workflowUtils,
            fieldCollectionsUtils,
            conditionCheckerFactory,
            workflowHelper,
            analyticsService,
            DateExpressionComparePreconditionPluginFactory.pluginInfo);
    }

}
