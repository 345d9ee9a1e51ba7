package ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.customerrormessage.CustomErrorMessageWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.check.datecompare.DateComparePluginFactory;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Configuration factory for the date expression compare validator. It fills the Velocity pages and
 * turns the submitted form into the descriptor args dateFieldSelected, expressionSelected,
 * conditionSelected and includeTimeSelected that DateExpressionCompareCheck reads, plus the
 * optional custom error message.
 */
@Scanned
public class DateExpressionComparePluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
        WorkflowPluginValidatorFactory {

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator",
            "Date Expression Compare (JSU)");

    /**
     * Descriptor arg names, also the names of the form fields. DateExpressionCompareCheck reads the
     * same keys.
     */
    public static final String DATE_FIELD_SELECTED = "dateFieldSelected";
    public static final String EXPRESSION_SELECTED = "expressionSelected";
    public static final String CONDITION_SELECTED = "conditionSelected";
    /**
     * Stored as "1" (compare with time) or "0" (compare the calendar days only).
     */
    public static final String INCLUDE_TIME_SELECTED = "includeTimeSelected";

    private final ConditionCheckerFactory conditionCheckerFactory;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;
    private final CustomErrorMessageWorkflowPluginFactory customErrorMessageWorkflowPluginFactory;

    /**
     * DateExpressionComparePreconditionPluginFactory builds this class with new and passes null as
     * the analytics service.
     */
    @Inject
    public DateExpressionComparePluginFactory(@ComponentImport PluginAccessor pluginAccessor,
            ConditionCheckerFactory conditionCheckerFactory,
            FieldCollectionsUtils fieldCollectionsUtils,
            WorkflowUtils workflowUtils,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);
        this.conditionCheckerFactory = conditionCheckerFactory;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.workflowUtils = workflowUtils;
        // Built per instance rather than injected.
        this.customErrorMessageWorkflowPluginFactory = new CustomErrorMessageWorkflowPluginFactory();
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        getVelocityParams(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        customErrorMessageWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        customErrorMessageWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * The select lists, needed on input, edit and view alike.
     */
    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("val-dateFieldsList", DateComparePluginFactory.getDateFields(fieldCollectionsUtils));
        velocityParams.put("val-conditionList", conditionCheckerFactory.getConditionTypes());
    }

    /**
     * The saved field id is resolved to its field and the condition id to its ConditionType. A
     * field that cannot be found gives an error message, but the other values are still put.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);

        String dateFieldId = args.get(DATE_FIELD_SELECTED);
        Field dateField = workflowUtils.getFieldFromKey(dateFieldId);
        ConditionType condition = conditionCheckerFactory.findConditionById(args.get(CONDITION_SELECTED));

        if (dateField == null) {
            velocityParams.put("val-errorMessage", "Unable to find field '" + dateFieldId + "'");
        }

        velocityParams.put("val-dateFieldSelected", dateField);
        velocityParams.put("val-expressionSelected", args.get(EXPRESSION_SELECTED));
        velocityParams.put("val-conditionSelected", condition);
        velocityParams.put("val-includeTimeSelected", "1".equals(args.get(INCLUDE_TIME_SELECTED)));
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));

        // All values are extracted before any is put. If an extraction throws, none of the check
        // args is stored and only an analytics event is posted.
        try {
            String dateField = extractSingleParam(formParams, DATE_FIELD_SELECTED);
            String expression = extractSingleParam(formParams, EXPRESSION_SELECTED);
            String condition = extractSingleParam(formParams, CONDITION_SELECTED);
            // An unchecked box is left out of the form entirely.
            String includeTime = formParams.containsKey(INCLUDE_TIME_SELECTED)
                    ? extractSingleParam(formParams, INCLUDE_TIME_SELECTED) : null;

            params.put(DATE_FIELD_SELECTED, dateField);
            params.put(EXPRESSION_SELECTED, expression.trim());
            params.put(CONDITION_SELECTED, condition);
            params.put(INCLUDE_TIME_SELECTED, "1".equals(includeTime) ? "1" : "0");
        } catch (IllegalArgumentException iae) {
            postInvalidInputAnalyticsEvent(formParams);
        }

        // Added on every path, including after invalid input.
        params.putAll(customErrorMessageWorkflowPluginFactory.getDescriptorParams(formParams));

        return params;
    }
}
