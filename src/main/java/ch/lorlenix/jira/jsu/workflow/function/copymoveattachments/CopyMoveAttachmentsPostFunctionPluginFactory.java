/*
 * Configures the Copy / Move Attachments post function in the workflow editor by turning submitted
 * form values into descriptor args and filling Velocity params for the input, view and edit
 * screens. Shared settings come from three helper factories built in the constructor:
 * preconditions, source/destination scope and run-as-user. Each public method runs the base class
 * first, then adds this function's own values, then merges the helpers' output. The attachment
 * keys defined here are the ones CopyMoveAttachmentsPostFunction reads back from its args when it
 * executes.
 */
package ch.lorlenix.jira.jsu.workflow.function.copymoveattachments;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield.CopyValueFromOtherFieldWorkflowParamsConverterTo2dot1dot0;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class CopyMoveAttachmentsPostFunctionPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginFunctionFactory {
    /**
     * Descriptor arg keys carry a field. prefix that the matching form parameter names lack.
     * getDescriptorParams maps attachmentEnablingCustomFieldId to
     * field.attachmentEnablingCustomFieldId, and likewise for the existing-attachment key, while
     * the operation key is the same on both sides.
     */
    public static final String FIELD_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID = "field.attachmentEnablingCustomFieldId";
    public static final String FIELD_EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID = "field.existingAttachmentEnablingCustomFieldId";
    public static final String TRANSITION_ATTACHMENTS_OPERATION = "transitionAttachmentsOperation";

    /**
     * Passed both to the base class here and to the post function's constructor.
     */
    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Copy / Move Attachments (JSU)");

    private static final WorkflowParamsConverter SCOPE_WORKFLOW_PARAMS_CONVERTER_2_1_0 = new CopyValueFromOtherFieldWorkflowParamsConverterTo2dot1dot0();
    /**
     * This converter lives in the copyvaluefromotherfield package and is reused here as the only
     * converter handed to the scope factory.
     */
    private static final List<WorkflowParamsConverter> SCOPE_WORKFLOW_PARAMS_CONVERTERS = Collections.singletonList(SCOPE_WORKFLOW_PARAMS_CONVERTER_2_1_0);

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final PreconditionAwareFunctionPluginFactory preconditionAwareFunctionPluginFactory;
    private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
    private final RunAsUserWorkflowPluginFactory runAsUserWorkflowPluginFactory;

    @Inject
    public CopyMoveAttachmentsPostFunctionPluginFactory(@ComponentImport FieldManager fieldManager,
                                                        @ComponentImport UserManager userManager,
                                                        @ComponentImport ConstantsManager constantsManager,
                                                        @ComponentImport PluginAccessor pluginAccessor,
                                                        FieldCollectionsUtils fieldCollectionsUtils,
                                                        LicenseService licenseService,
                                                        @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);

        this.fieldCollectionsUtils = fieldCollectionsUtils;
        // The helper factories are built here rather than injected, each from the same
        // FieldManager, UserManager and ConstantsManager.
        preconditionAwareFunctionPluginFactory = new PreconditionAwareFunctionPluginFactory(fieldManager, userManager, constantsManager);
        scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(fieldManager, userManager, constantsManager, false, SCOPE_WORKFLOW_PARAMS_CONVERTERS);
        runAsUserWorkflowPluginFactory = new RunAsUserWorkflowPluginFactory(fieldManager, userManager, constantsManager);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // Starts from a copy of the base class's params so the map can be extended. Helper results
        // are added in order, so a later putAll overwrites any key that an earlier one also set.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        try {
            params.putAll(preconditionAwareFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(scopeFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(runAsUserWorkflowPluginFactory.getDescriptorParams(formParams));
            params.put(FIELD_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, extractSingleParam(formParams, "attachmentEnablingCustomFieldId"));
            params.put(TRANSITION_ATTACHMENTS_OPERATION, extractSingleParam(formParams, TRANSITION_ATTACHMENTS_OPERATION));
            params.put(FIELD_EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, extractSingleParam(formParams, "existingAttachmentEnablingCustomFieldId"));
        } catch (IllegalArgumentException iae) {
            postInvalidInputAnalyticsEvent(formParams);
        }
        return params;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        // The input screen has no descriptor yet, so only the custom field list is supplied, with
        // no current selections.
        getVelocityParams(velocityParams);
        preconditionAwareFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        scopeFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        runAsUserWorkflowPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        // View and edit both read the stored descriptor args, so they show the values saved by
        // getDescriptorParams.
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        preconditionAwareFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        preconditionAwareFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    private void getVelocityParams(Map<String, Object> velocityParams) {
        // All custom fields pass through DistinctFieldNames.renameFieldsWithSameName before
        // reaching the template as customFields.
        velocityParams.put("customFields", DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getAllCustomFields()));
    }

    /**
     * Fills the same params as view and edit from a plain args map: the field list plus the three
     * current values.
     */
    public void getVelocityParamsFromDescriptorArgs(final Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);
        // These string literals equal FIELD_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID and
        // FIELD_EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID. When an arg is absent, Map.get
        // returns null and the matching current value is null.
        velocityParams.put("currentAttachmentEnablingCustomFieldId", args.get("field.attachmentEnablingCustomFieldId"));
        velocityParams.put("currentTransitionAttachmentsOperation", args.get(TRANSITION_ATTACHMENTS_OPERATION));
        velocityParams.put("currentExistingAttachmentEnablingCustomFieldId", args.get("field.existingAttachmentEnablingCustomFieldId"));
    }
}
