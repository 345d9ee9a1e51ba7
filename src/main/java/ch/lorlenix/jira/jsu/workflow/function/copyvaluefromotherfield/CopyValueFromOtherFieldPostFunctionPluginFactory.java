/*
 * Supplies the configuration screens and saved parameters for the copy-value post function by
 * combining three helper factories: scope, copy fields and run-as user. Each Velocity method fills
 * the base parameters first and then lets each helper add its own; the edit and view screens read
 * the stored arguments from the descriptor. getDescriptorParams merges the form parameters each
 * helper produces into one map, and a helper placed later overwrites any key an earlier one set.
 * The legacy converter list is shared with the post function so that both read stored arguments in
 * the same upgraded form.
 */
package ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldsFunctionPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class CopyValueFromOtherFieldPostFunctionPluginFactory extends AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory {
    /**
     * One converter instance upgrades legacy arguments for the runtime, the scope helper and the
     * edit and view screens alike, so each of them sees the same keys.
     */
    public static final List<WorkflowParamsConverter> WORKFLOW_PARAMS_CONVERTERS = Collections.singletonList(new CopyValueFromOtherFieldWorkflowParamsConverterTo2dot1dot0());
    /**
     * Labels that analytics events use for this post function. The runtime class reads this field
     * directly.
     */
    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Copy Value From Other Field (JSU)");

    private final CopyFieldsFunctionPluginFactory copyFieldsFunctionPluginFactory;
    private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
    private final RunAsUserWorkflowPluginFactory runAsUserWorkflowPluginFactory;

    @Inject
    public CopyValueFromOtherFieldPostFunctionPluginFactory(
            @ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService,
            FieldCollectionsUtils fieldCollectionsUtils) {
        super(fieldManager, userManager, constantsManager, pluginAccessor, licenseService, analyticsService, pluginInfo);
        // The helpers are built here from the injected managers rather than injected themselves,
        // so each factory instance owns its own helpers.
        this.copyFieldsFunctionPluginFactory = new CopyFieldsFunctionPluginFactory(fieldCollectionsUtils);
        // The scope helper gets the same legacy converters, so scope settings saved in the old
        // copyType form appear in the new form on screen.
        scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(fieldManager, userManager, constantsManager, true, CopyValueFromOtherFieldPostFunctionPluginFactory.WORKFLOW_PARAMS_CONVERTERS);
        runAsUserWorkflowPluginFactory = new RunAsUserWorkflowPluginFactory(fieldManager, userManager, constantsManager);
    }

    @Override
    protected Collection<String> getWorkflowParamNames() {
        return super.getWorkflowParamNames();
    }

    @Override
    protected List<WorkflowParamsConverter> getWorkflowParamsConverters() {
        return WORKFLOW_PARAMS_CONVERTERS;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        scopeFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        copyFieldsFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        runAsUserWorkflowPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        // The copy-fields helper takes a plain argument map rather than a descriptor, so the
        // stored arguments are pulled from the descriptor here first.
        Map<String, String> args = getConvertedParams(descriptor);
        copyFieldsFunctionPluginFactory.getVelocityParamsFromDescriptorArgs(velocityParams, args);
        runAsUserWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        Map<String, String> args = getConvertedParams(descriptor);
        copyFieldsFunctionPluginFactory.getVelocityParamsFromDescriptorArgs(velocityParams, args);
        runAsUserWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // The base result is copied into a new HashMap, so the putAll calls below never write into
        // the map the superclass returned.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        try {
            // Order matters: a key set by the scope helper can be overwritten by the copy-fields
            // helper, and a copy-fields key by the run-as-user helper.
            params.putAll(scopeFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(copyFieldsFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(runAsUserWorkflowPluginFactory.getDescriptorParams(formParams));
        } catch (IllegalArgumentException iae) {
            super.postInvalidInputAnalyticsEvent(formParams);
        }
        return params;
    }
}
