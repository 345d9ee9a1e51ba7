/*
 * Extends the simple-params descriptor factory with precondition settings by delegating to a
 * PreconditionAwareFunctionPluginFactory held in a field. Each velocity hook first lets the
 * superclass fill the map and then lets the delegate write to it, so on a shared key the
 * delegate's value wins. Descriptor params are merged in the same order, with the delegate's
 * entries added after the superclass's.
 */
package ch.lorlenix.jira.jsu.workflow.util;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory extends AbstractSimpleParamsDescriptorWorkflowPluginFactory {

    private final PreconditionAwareFunctionPluginFactory preconditionAwareFunctionPluginFactory;


    public AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory(FieldManager fieldManager,
                                                                      UserManager userManager,
                                                                      ConstantsManager constantsManager,
                                                                      PluginAccessor pluginAccessor, LicenseService licenseService, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(fieldManager, userManager, constantsManager, pluginAccessor, licenseService, analyticsService, pluginInfo);
        // The delegate gets the same field, user and constants managers as the superclass, so both
        // read the same Jira data, but it gets no license or analytics services.
        preconditionAwareFunctionPluginFactory = new PreconditionAwareFunctionPluginFactory(fieldManager, userManager, constantsManager);
    }


    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        // Runs after super, so any key the delegate writes replaces the superclass value for that
        // key.
        preconditionAwareFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        preconditionAwareFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        preconditionAwareFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>();
        params.putAll(super.getDescriptorParams(formParams));
        // A fresh HashMap is used so the map returned by super is not written to; putAll after
        // super means a precondition param with the same name as a superclass param overrides it.
        params.putAll(preconditionAwareFunctionPluginFactory.getDescriptorParams(formParams));
        return params;
    }

    @Override
    public void postInvalidInputAnalyticsEvent(Map<String, Object> formParams) {
        // Passes straight through, so invalid input is reported with the superclass's default
        // error category.
        super.postInvalidInputAnalyticsEvent(formParams);
    }

}
