package ch.lorlenix.jira.jsu.workflow.check.fieldsrequired;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.customerrormessage.CustomErrorMessageWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Configuration factory for the fields required validator. It fills the Velocity pages and turns
 * the submitted form into the descriptor args hidFieldsList and contextHandling that
 * FieldsRequiredCheck reads, plus the optional custom error message.
 */
@Scanned
public class FieldsRequiredPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
        WorkflowPluginValidatorFactory {

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator", "Fields Required (JSU)");

    /**
     * Fields whose value the check cannot read: the time tracking and log work fields of a screen.
     * Their values are offered as the estimate and time spent fields instead.
     */
    private static final Collection<String> NOT_OFFERED_FIELD_IDS = Arrays.asList("timetracking", "worklog");

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;
    private final CustomErrorMessageWorkflowPluginFactory customErrorMessageWorkflowPluginFactory;

    /**
     * FieldsRequiredPreconditionPluginFactory builds this class with new and passes null as the
     * analytics service.
     */
    @Inject
    public FieldsRequiredPluginFactory(@ComponentImport PluginAccessor pluginAccessor,
            FieldCollectionsUtils fieldCollectionsUtils,
            WorkflowUtils workflowUtils,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);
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
     * The list of selectable fields, needed on input, edit and view alike.
     */
    private void getVelocityParams(Map<String, Object> velocityParams) {
        List<Field> fields = fieldCollectionsUtils.getCopyFromFields().stream()
                .filter(field -> !NOT_OFFERED_FIELD_IDS.contains(field.getId()))
                .collect(Collectors.toList());
        velocityParams.put("val-fieldsList", DistinctFieldNames.renameFieldsWithSameName(fields));
    }

    /**
     * The saved field ids are resolved to their fields, in the saved order. Ids that cannot be
     * resolved are named in an error message and left out. A missing contextHandling (a validator
     * saved before it existed) is shown as "require", which is how the check handles it.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);

        List<Field> fieldsSelected = new ArrayList<>();
        List<String> unknownFieldIds = new ArrayList<>();
        for (String fieldId : workflowUtils.getFieldIds(StringUtils.defaultString(args.get(FieldsRequiredCheck.FIELDS_LIST)),
                FieldsRequiredCheck.FIELDS_SEPARATOR)) {
            Field field = workflowUtils.getFieldFromKey(fieldId);
            if (field != null) {
                fieldsSelected.add(field);
            } else {
                unknownFieldIds.add(fieldId);
            }
        }

        if (!unknownFieldIds.isEmpty()) {
            velocityParams.put("val-errorMessage", "Unable to find fields with ids " + unknownFieldIds);
        }

        velocityParams.put("val-fieldsSelected", fieldsSelected);
        velocityParams.put("val-contextHandling",
                FieldsRequiredCheck.CONTEXT_HANDLING_SKIP.equals(args.get(FieldsRequiredCheck.CONTEXT_HANDLING))
                        ? FieldsRequiredCheck.CONTEXT_HANDLING_SKIP : FieldsRequiredCheck.CONTEXT_HANDLING_REQUIRE);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));

        // The fields come from a multiple select (several values) or from one value that already
        // joins them with the separator. No field selected leaves the param out of the form.
        Object fieldsParam = formParams.get(FieldsRequiredCheck.FIELDS_LIST);
        String fieldsList;
        if (fieldsParam instanceof String[]) {
            fieldsList = StringUtils.join((String[]) fieldsParam, FieldsRequiredCheck.FIELDS_SEPARATOR);
        } else if (fieldsParam instanceof String) {
            fieldsList = (String) fieldsParam;
        } else {
            fieldsList = "";
        }

        // Anything but "skip" is stored as "require", so every saved validator has the arg.
        String contextHandling = formParams.containsKey(FieldsRequiredCheck.CONTEXT_HANDLING)
                ? extractContextHandling(formParams) : null;

        params.put(FieldsRequiredCheck.FIELDS_LIST, fieldsList);
        params.put(FieldsRequiredCheck.CONTEXT_HANDLING,
                FieldsRequiredCheck.CONTEXT_HANDLING_SKIP.equals(contextHandling)
                        ? FieldsRequiredCheck.CONTEXT_HANDLING_SKIP : FieldsRequiredCheck.CONTEXT_HANDLING_REQUIRE);

        params.putAll(customErrorMessageWorkflowPluginFactory.getDescriptorParams(formParams));

        return params;
    }

    /**
     * A param with several values cannot be read; it is reported and handled as missing.
     */
    private String extractContextHandling(Map<String, Object> formParams) {
        try {
            return extractSingleParam(formParams, FieldsRequiredCheck.CONTEXT_HANDLING);
        } catch (IllegalArgumentException iae) {
            postInvalidInputAnalyticsEvent(formParams);
            return null;
        }
    }
}
