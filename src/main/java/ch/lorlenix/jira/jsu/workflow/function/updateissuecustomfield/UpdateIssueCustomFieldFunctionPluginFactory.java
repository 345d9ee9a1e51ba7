package ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Configuration factory for the post function that sets one field (or adds a comment) to a
 * configured value. It combines the scope and run-as-user sub-factories, and each adds its own
 * Velocity and descriptor params.
 */
@Scanned
public class UpdateIssueCustomFieldFunctionPluginFactory extends AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory {
    /**
     * Stored argument keys, as the post function and the configuration manager integration read
     * them. The form fields carry the names without dots ("fieldId", "fieldValue", "appendValue").
     */
    public static final String FIELD_NAME = "field.name";
    public static final String FIELD_VALUE = "field.value";
    public static final String APPEND_VALUE = "append.value";

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Update Any Issue Field (JSU)");

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
    private final RunAsUserWorkflowPluginFactory runAsUserWorkflowPluginFactory;

    @Inject
    public UpdateIssueCustomFieldFunctionPluginFactory(
            @ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService,
            FieldCollectionsUtils fieldCollectionsUtils) {
        super(fieldManager, userManager, constantsManager, pluginAccessor, licenseService, analyticsService, pluginInfo);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(fieldManager, userManager, constantsManager, true);
        runAsUserWorkflowPluginFactory = new RunAsUserWorkflowPluginFactory(fieldManager, userManager, constantsManager);
    }

    /**
     * True when the field id names a special destination (a new comment or a new internal comment)
     * instead of a field. The match is against the enum constant names and is case-sensitive; null
     * never matches.
     */
    public static boolean isSpecialCopyDestination(String fieldId) {
        for (SpecialCopyDestination specialCopyDestination : SpecialCopyDestination.values()) {
            if (specialCopyDestination.name().equals(fieldId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        // Input has no descriptor yet, so only the selectable fields are supplied.
        getVelocityParams(velocityParams);
        scopeFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        runAsUserWorkflowPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("fieldList", DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getCopyToFields()));
        velocityParams.put("specialCopyDestinations", Arrays.asList(SpecialCopyDestination.values()));
    }

    /**
     * View and edit need the selectable fields as well as the saved field, value and append flag.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);
        velocityParams.put("currentFieldId", args.get(FIELD_NAME));
        velocityParams.put("currentFieldValue", args.get(FIELD_VALUE));
        velocityParams.put("currentAppendValue", Boolean.parseBoolean(args.get(APPEND_VALUE)));
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // Copied into a Map<String, Object> because the wildcard-typed result cannot take puts.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        try {
            params.put(FIELD_NAME, extractSingleParam(formParams, "fieldId"));
            params.put(FIELD_VALUE, extractSingleParam(formParams, "fieldValue"));
            // An unchecked box is not submitted, so a missing key is stored as "false".
            params.put(APPEND_VALUE, formParams.containsKey("appendValue") ? extractSingleParam(formParams, "appendValue") : "false");
            params.putAll(scopeFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(runAsUserWorkflowPluginFactory.getDescriptorParams(formParams));
        } catch (IllegalArgumentException iae) {
            super.postInvalidInputAnalyticsEvent(formParams);
        }
        return params;
    }
}
