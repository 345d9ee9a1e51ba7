/*
 * Exposes the date-compare check as a workflow precondition by passing injected services to
 * DateCompareCheck together with the precondition plugin info. All checking behaviour comes from
 * that superclass.
 */
package ch.lorlenix.jira.jsu.workflow.function.datecompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.datecompare.DateCompareCheck;
import ch.lorlenix.jira.jsu.workflow.check.datecompare.DateComparePreconditionPluginFactory;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The Spring Scanner annotation lets the container find this class and inject its constructor.
 */
@Scanned
public class DateComparePreconditionFunction extends DateCompareCheck {

    /**
     * Host application components arrive through ComponentImport, and the rest come as beans of
     * this plugin. The Qualifier selects the bean named analyticsService.
     */
    @Inject
    public DateComparePreconditionFunction(
        @ComponentImport ApplicationProperties applicationProperties,
        @ComponentImport I18nHelper i18nHelper,
        LicenseService licenseService,
        WorkflowUtils workflowUtils,
        FieldCollectionsUtils fieldCollectionsUtils,
        ConditionCheckerFactory conditionCheckerFactory,
        WorkflowHelper workflowHelper,
        @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // The argument order must match the superclass constructor. The pluginInfo from
        // DateComparePreconditionPluginFactory is the only argument not injected, and it binds the
        // shared check to the precondition's plugin factory.
        super(applicationProperties,
            i18nHelper,
            licenseService,
            workflowUtils,
            fieldCollectionsUtils,
            conditionCheckerFactory,
            workflowHelper,
            analyticsService,
            DateComparePreconditionPluginFactory.pluginInfo);
    }

}
