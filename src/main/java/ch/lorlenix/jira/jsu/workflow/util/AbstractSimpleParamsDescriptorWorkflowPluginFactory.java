/*
 * Adds license checks, a uuid parameter and version tagging on top of the simple-params factory.
 * Each velocity hook calls the superclass first and then hands the license state and the filled
 * map to LicenseHelper. The edit hook also copies the saved uuid from the descriptor args through
 * a uuid tagger. Descriptor params gain the version tagger's entries after the superclass has
 * built and uuid-tagged the form values. Subclasses reach the license service and both taggers
 * only through the final getters.
 */
package ch.lorlenix.jira.jsu.workflow.util;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.LicenseHelper;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSimpleParamsDescriptorWorkflowPluginFactory extends AbstractSimpleParamsWorkflowPluginFactory {
    /**
     * This is the only param name this level declares. The superclass loops over these names both
     * when saving form values and when loading saved ones, so without an override only the uuid is
     * stored and shown.
     */
    protected static final Collection<String> WORKFLOW_PARAM_NAMES = Collections.unmodifiableList(Collections.singletonList("uuid"));

    private final LicenseService licenseService;
    private final WorkflowParamsUuidTaggerPluginFactory workflowParamsUuidTaggerPluginFactory;
    private final WorkflowParamsVersionTaggerPluginFactory workflowParamsVersionTaggerPluginFactory;


    public AbstractSimpleParamsDescriptorWorkflowPluginFactory(FieldManager fieldManager,
                                                               UserManager userManager,
                                                               ConstantsManager constantsManager,
                                                               PluginAccessor pluginAccessor, LicenseService licenseService, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(fieldManager, userManager, constantsManager, analyticsService, pluginInfo);
        this.licenseService = licenseService;
        workflowParamsUuidTaggerPluginFactory = new WorkflowParamsUuidTaggerPluginFactory();
        // The version tagger needs the plugin accessor, which is why this constructor takes one
        // while the superclass constructor does not.
        workflowParamsVersionTaggerPluginFactory = new WorkflowParamsVersionTaggerPluginFactory(pluginAccessor);
    }


    protected final LicenseService getLicenseService() {
        return licenseService;
    }

    protected final WorkflowParamsUuidTaggerPluginFactory getWorkflowParamsUuidTaggerPluginFactory() {
        return workflowParamsUuidTaggerPluginFactory;
    }

    protected final WorkflowParamsVersionTaggerPluginFactory getWorkflowParamsVersionTaggerPluginFactory() {
        return workflowParamsVersionTaggerPluginFactory;
    }


    @Override
    protected Collection<String> getWorkflowParamNames() {
        return WORKFLOW_PARAM_NAMES;
    }


    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        // Called after super, so the license check gets a map that already holds the superclass
        // entries, such as userAction.
        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(), velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(), velocityParams);

        Map<String, String> descriptorArgs = getDescriptorArgs(descriptor);
        // Read from the raw descriptor args rather than from the converted params that super
        // loads, so the uuid entry comes straight from what was saved.
        getWorkflowParamsUuidTaggerPluginFactory().getVelocityParamsFromDescriptorArgs(velocityParams, descriptorArgs);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(), velocityParams);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        // Version entries are added last and replace any form value with the same key; the
        // superclass map is copied first so it is not changed.
        params.putAll(getWorkflowParamsVersionTaggerPluginFactory().getDescriptorParams(formParams));
        return params;
    }

}
