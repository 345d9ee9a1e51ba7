/*
 * Supplies the configuration screens and stored descriptor params for the follow-up transition
 * post function. Each Velocity callback first lets the JSU base factory fill the map, then lets a
 * run-as-user helper add its own entries. Descriptor params from both sources are merged into one
 * map. This is why the function can read a run-as user from its args alongside the base settings.
 */
package ch.lorlenix.jira.jsu.workflow.function.followuptransition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This function generates the description of a follow up transition function.
 */
@Scanned
public class FollowUpTransitionFunctionPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    /**
     * Analytics label for this post function, passed to the base factory and available to other
     * classes through this public constant.
     */
    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Follow Up Transition (JSU)");

    /**
     * The helper is built inside this factory rather than injected, so each factory instance owns
     * its own copy.
     */
    private final RunAsUserWorkflowPluginFactory runAsUserWorkflowPluginFactory;

    /**
     * The three Jira managers are used only to build the run-as-user helper. The remaining
     * services go to the base class.
     */
    public FollowUpTransitionFunctionPluginFactory(
            @ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);
        runAsUserWorkflowPluginFactory = new RunAsUserWorkflowPluginFactory(fieldManager, userManager, constantsManager);
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // The base class writes first and the run-as-user helper second, so on a shared key the
        // helper's value is what the template sees.
        super.getVelocityParamsForInput(velocityParams);
        runAsUserWorkflowPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        super.getVelocityParamsForEdit(velocityParams, abstractDescriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, abstractDescriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor abstractDescriptor) {
        super.getVelocityParamsForView(velocityParams, abstractDescriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForView(velocityParams, abstractDescriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // The base result is copied into a new HashMap because its wildcard type does not allow
        // puts. The copy also leaves the base map itself unchanged.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        // putAll overwrites, so if both sources use the same key the run-as-user value is the one
        // stored in the descriptor.
        params.putAll(runAsUserWorkflowPluginFactory.getDescriptorParams(formParams));
        return params;
    }

}
