/*
 * Tags a workflow element's descriptor parameters with the plugin version that the injected
 * PluginAccessor reports. getDescriptorParams returns a new map holding that single version entry,
 * so the generic converter can read it back as text.
 */
package ch.lorlenix.jira.jsu.workflow.util;

import com.atlassian.plugin.PluginAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Injects the current version of JSU into the parameters of a workflow element.
 */
public class WorkflowParamsVersionTaggerPluginFactory  {
    public static final String JSU_WORKFLOW_PARAMS_VERSION_PREFIX = "jsuWorkflowParamsVersion";
    /**
     * Gives "jsuWorkflowParamsVersion-textValue"; the part after the last separator maps to String
     * in WorkflowParamsUtil.
     */
    private static final String JSU_WORKFLOW_PARAMS_VERSION = JSU_WORKFLOW_PARAMS_VERSION_PREFIX
            + WorkflowParamsUtil.PREFIX_SEPARATOR + WorkflowParamsUtil.TEXT;
    private final PluginAccessor pluginAccessor;

    public  WorkflowParamsVersionTaggerPluginFactory(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, String> params = new HashMap<>();
        params.put(JSU_WORKFLOW_PARAMS_VERSION, getCurrentJsuVersion());
        return params;
    }

    public String getCurrentJsuVersion() {
        try {
            return pluginAccessor.getPlugin("com.googlecode.jira-suite-utilities").getPluginInformation().getVersion();
        } catch (Throwable t) {
            // Any Throwable from the lookup chain becomes one unchecked exception that keeps the
            // original as its cause.
            throw new IllegalStateException("Cannot get version of JSU. Something is really broken here. " + t.getMessage(), t);
        }
    }

}
