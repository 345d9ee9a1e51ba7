package ch.lorlenix.jira.jsu.workflow.check.datecompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.customerrormessage.CustomErrorMessageWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Configuration factory for the date compare validator. It fills the Velocity pages and turns the
 * submitted form into the descriptor args date1Selected, date2Selected, conditionSelected and
 * includeTimeSelected that DateCompareCheck reads, plus the optional custom error message.
 */
@Scanned
public class DateComparePluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
        WorkflowPluginValidatorFactory {

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator", "Date Compare (JSU)");

    /**
     * Descriptor arg names, also the names of the form fields. DateCompareCheck reads the same keys,
     * so saved validators stop finding their values if one is renamed.
     */
    public static final String DATE1_SELECTED = "date1Selected";
    public static final String DATE2_SELECTED = "date2Selected";
    public static final String CONDITION_SELECTED = "conditionSelected";
    /**
     * Stored as "1" (compare with time) or "0" (compare the calendar days only).
     */
    public static final String INCLUDE_TIME_SELECTED = "includeTimeSelected";

    /**
     * The system fields that hold a date. Custom fields are all offered, since their values are
     * only known to be dates when the check reads them.
     */
    private static final Collection<String> DATE_SYSTEM_FIELD_IDS = Arrays.asList("created", "updated", "duedate",
            "resolutiondate");

    private final ConditionCheckerFactory conditionCheckerFactory;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;
    private final CustomErrorMessageWorkflowPluginFactory customErrorMessageWorkflowPluginFactory;

    /**
     * DateComparePreconditionPluginFactory builds this class with new and passes null as the
     * analytics service.
     */
    @Inject
    public DateComparePluginFactory(@ComponentImport PluginAccessor pluginAccessor,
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

    /**
     * The fields offered where a date is to be selected: the date system fields and every custom
     * field, sorted by name, with fields of the same name renamed apart. Also used by the date
     * expression compare and windows date factories.
     */
    public static List<Field> getDateFields(FieldCollectionsUtils fieldCollectionsUtils) {
        List<Field> dateFields = fieldCollectionsUtils.getCopyFromFields().stream()
                .filter(field -> field instanceof CustomField || DATE_SYSTEM_FIELD_IDS.contains(field.getId()))
                .collect(Collectors.toList());
        return DistinctFieldNames.renameFieldsWithSameName(dateFields);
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
        velocityParams.put("val-dateFieldsList", getDateFields(fieldCollectionsUtils));
        velocityParams.put("val-conditionList", conditionCheckerFactory.getConditionTypes());
    }

    /**
     * Saved field ids are resolved to their fields and the condition id to its ConditionType. A
     * field that cannot be found gives an error message, but the other values are still put.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);

        String date1 = args.get(DATE1_SELECTED);
        String date2 = args.get(DATE2_SELECTED);
        Field field1 = workflowUtils.getFieldFromKey(date1);
        Field field2 = workflowUtils.getFieldFromKey(date2);
        ConditionType condition = conditionCheckerFactory.findConditionById(args.get(CONDITION_SELECTED));

        if (field1 == null || field2 == null) {
            velocityParams.put("val-errorMessage", "Unable to find field with ids [" + date1 + "] and [" + date2 + "]");
        }

        velocityParams.put("val-date1Selected", field1);
        velocityParams.put("val-date2Selected", field2);
        velocityParams.put("val-conditionSelected", condition);
        velocityParams.put("val-includeTimeSelected", "1".equals(args.get(INCLUDE_TIME_SELECTED)));
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));

        // All values are extracted before any is put. If an extraction throws, none of the check
        // args is stored and only an analytics event is posted.
        try {
            String date1 = extractSingleParam(formParams, DATE1_SELECTED);
            String date2 = extractSingleParam(formParams, DATE2_SELECTED);
            String condition = extractSingleParam(formParams, CONDITION_SELECTED);
            // An unchecked box is left out of the form entirely.
            String includeTime = formParams.containsKey(INCLUDE_TIME_SELECTED)
                    ? extractSingleParam(formParams, INCLUDE_TIME_SELECTED) : null;

            params.put(DATE1_SELECTED, date1);
            params.put(DATE2_SELECTED, date2);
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
