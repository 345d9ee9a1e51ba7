/*
 * Supplies the shared parts of a workflow-extension configuration screen. On the input, edit and
 * view pages it first passes the license state and the Velocity parameters to the license check.
 * When analytics are enabled, the input and edit pages also receive a userAction of create or
 * update and post an administration event. The edit page also hands the descriptor's existing
 * arguments to the UUID tagger. On save, getDescriptorParams merges the parameters from the UUID
 * and version taggers and reports the configuration with its uuid and the form's userAction.
 * Analytics run only when both the analytics service and the plugin info were supplied, so either
 * may be null to switch them off.
 */
package ch.lorlenix.jira.jsu.workflow;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsConstants;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.LicenseHelper;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUuidTaggerPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsVersionTaggerPluginFactory;

import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDescriptorJsuWorkflowPluginFactory extends
        AbstractJsuWorkflowPluginFactory
{
    private final LicenseService licenseService;
    private final AnalyticsService analyticsService;
    /**
     * Both taggers are built by this class in its constructor rather than injected, so subclasses
     * reach them only through the getters below.
     */
    private final WorkflowParamsUuidTaggerPluginFactory workflowParamsUuidTaggerPluginFactory;
    private final WorkflowParamsVersionTaggerPluginFactory workflowParamsVersionTaggerPluginFactory;
    private final AnalyticsPluginInfo pluginInfo;

    /**
     * pluginAccessor is used only to build the version tagger; analyticsService and pluginInfo may
     * be null, which disables every analytics call and the userAction parameter.
     */
    protected AbstractDescriptorJsuWorkflowPluginFactory(
            LicenseService licenseService,
            PluginAccessor pluginAccessor,
            AnalyticsService analyticsService,
            AnalyticsPluginInfo pluginInfo)
    {
        super();
        this.licenseService = licenseService;
        this.analyticsService = analyticsService;
        this.workflowParamsUuidTaggerPluginFactory = new WorkflowParamsUuidTaggerPluginFactory();
        this.workflowParamsVersionTaggerPluginFactory = new WorkflowParamsVersionTaggerPluginFactory(
                pluginAccessor);

        this.pluginInfo = pluginInfo;
    }

    protected final LicenseService getLicenseService()
    {
        return licenseService;
    }

    protected final WorkflowParamsUuidTaggerPluginFactory getWorkflowParamsUuidTaggerPluginFactory()
    {
        return workflowParamsUuidTaggerPluginFactory;
    }

    protected final WorkflowParamsVersionTaggerPluginFactory getWorkflowParamsVersionTaggerPluginFactory()
    {
        return workflowParamsVersionTaggerPluginFactory;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams)
    {
        // The license state is checked against the page's Velocity parameters before anything else
        // is added to them.
        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(),
                velocityParams);

        // With either collaborator missing, the page gets no userAction parameter and no event is
        // sent.
        if (analyticsService != null && pluginInfo != null)
        {
            velocityParams.put("userAction", "create");
            // The admin page title is built from the page kind View plus the plugin type and name,
            // and the recorded user action is view.
            analyticsService
                    .postEvent(
                            AnalyticsEvent.ADMINISTRATION,
                            new AnalyticsEventInfo.Builder()
                                    .setCurrentUserAndTimestamp()
                                    .setAdminPage(
                                            AnalyticsConstants
                                                    .getAnalyticsAdminPageTitle("View",
                                                            pluginInfo.getPluginType(),
                                                            pluginInfo.getPluginName()))
                                    .setUserAction("view").build());
        }
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams,
            AbstractDescriptor descriptor)
    {
        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(),
                velocityParams);

        // Arguments come from the condition, validator or function descriptor being edited; any
        // other descriptor type yields an empty map for the tagger.
        Map<String, String> descriptorArgs = getDescriptorArgs(descriptor);

        // Only the UUID tagger sees the existing arguments here; the version tagger takes part
        // only when saving, in getDescriptorParams.
        getWorkflowParamsUuidTaggerPluginFactory().getVelocityParamsFromDescriptorArgs(
                velocityParams, descriptorArgs);

        if (analyticsService != null && pluginInfo != null)
        {
            // The page kind in the title below is Edit, but the recorded user action is view, the
            // same as on the input page.
            velocityParams.put("userAction", "update");
            analyticsService
                    .postEvent(
                            AnalyticsEvent.ADMINISTRATION,
                            new AnalyticsEventInfo.Builder()
                                    .setCurrentUserAndTimestamp()
                                    .setAdminPage(
                                            AnalyticsConstants
                                                    .getAnalyticsAdminPageTitle("Edit",
                                                            pluginInfo.getPluginType(),
                                                            pluginInfo.getPluginName()))
                                    .setUserAction("view").build());
        }
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams,
            AbstractDescriptor descriptor)
    {
        // The view page gets the license check only, with no descriptor arguments and no analytics
        // event.
        LicenseHelper.validateLicenseForWorkflowVelocityParams(getLicenseService().getLicenseState(),
                velocityParams);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
    {
        // Results are merged into a fresh mutable map, UUID tagger output first and version tagger
        // output second, so a key returned by both keeps the version tagger's value.
        Map<String, Object> params = new HashMap<String, Object>(
                getWorkflowParamsUuidTaggerPluginFactory().getDescriptorParams(formParams));
        params.putAll(getWorkflowParamsVersionTaggerPluginFactory().getDescriptorParams(formParams));

        // The uuid is read from the merged result, not the form, and is null when neither tagger
        // returned one; userAction is read from the raw form through getSingleParam.
        String uuid = (String) params.get("uuid");
        String userAction = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams
                .get("userAction"));

        if (analyticsService != null && pluginInfo != null)
        {
            analyticsService
                    .postEvent(
                            AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION,
                            new AnalyticsEventInfo.Builder()
                                    .setCurrentUserAndTimestamp()
                                    .setWorkflowComponent(pluginInfo.getPluginType())
                                    .setParameterWorkflowPluginInfo(pluginInfo)
                                    .setUserAction(userAction).setContextExtensionId(uuid).build());
        }

        return params;
    }

    /**
     * Passes a null category so that the two-argument form builds the default text.
     */
    public void postInvalidInputAnalyticsEvent(Map<String, Object> formParams)
    {
        postInvalidInputAnalyticsEvent(formParams, null);
    }

    public void postInvalidInputAnalyticsEvent(Map<String, Object> formParams, String errorCategory)
    {
        if (analyticsService != null && pluginInfo != null)
        {
            // Unlike getDescriptorParams, uuid and userAction are both taken straight from the
            // form parameters, not from tagger output.
            String uuid = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams
                    .get("uuid"));
            String userAction = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams
                    .get("userAction"));

            if (errorCategory == null)
            {
                // Default text example: with plugin type validator and plugin name Field Check,
                // the category becomes Invalid input for validator Field Check.
                errorCategory = String.format("Invalid input for %s %s",
                        pluginInfo.getPluginType(), pluginInfo.getPluginName());
            }

            analyticsService.postEvent(
                    AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION_ERROR,
                    new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                            .setWorkflowComponent(pluginInfo.getPluginType())
                            .setParameterWorkflowPluginInfo(pluginInfo).setUserAction(userAction)
                            .setContextExtensionId(uuid).setErrorCategory(errorCategory).build());
        }
    }
}
