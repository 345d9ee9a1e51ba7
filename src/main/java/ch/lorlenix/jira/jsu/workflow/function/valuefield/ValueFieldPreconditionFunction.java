/*
 * Reuses the field-value comparison from ValueFieldCheck as its own component and adds no methods.
 * It differs from the superclass only in the analytics plugin info it supplies, taken from
 * ValueFieldPreconditionPluginFactory, so the condition checking and field conversion all happen
 * in the class it extends.
 */
package ch.lorlenix.jira.jsu.workflow.function.valuefield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.valuefield.ValueFieldCheck;
import ch.lorlenix.jira.jsu.workflow.check.valuefield.ValueFieldPreconditionPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Makes the class visible to the Atlassian Spring Scanner so that its constructor is injected.
 */
@Scanned
public class ValueFieldPreconditionFunction extends ValueFieldCheck {

    /**
     * Only I18nHelper is imported from the Jira host. ConditionCheckerFactory and
     * FieldTypeConverter are plugin beans needed on top of the usual helpers, and the analytics
     * bean is chosen by the name analyticsService.
     */
    @Inject
    public ValueFieldPreconditionFunction(@ComponentImport I18nHelper i18nHelper,
                                          ConditionCheckerFactory conditionCheckerFactory,
                                          FieldCollectionsUtils fieldCollectionsUtils,
                                          FieldTypeConverter fieldTypeConverter,
                                          LicenseService licenseService,
                                          WorkflowHelper workflowHelper,
                                          WorkflowUtils workflowUtils,
                                          @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // All arguments are forwarded in declared order, with the precondition factory's static
        // pluginInfo added last.
        super(i18nHelper, conditionCheckerFactory, fieldCollectionsUtils, fieldTypeConverter, licenseService, workflowHelper, workflowUtils, analyticsService, ValueFieldPreconditionPluginFactory.pluginInfo);
    }
}
