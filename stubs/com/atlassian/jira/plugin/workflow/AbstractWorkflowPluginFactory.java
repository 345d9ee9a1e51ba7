/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/** Base of the factories behind the input, edit and view screens of a workflow module. */
public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    @Override
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if ("input-parameters".equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if ("edit-parameters".equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    /**
     * The one value of a form param, which arrives as a String or a String[] of length one.
     * A missing param or one with several values throws IllegalArgumentException.
     */
    protected String extractSingleParam(Map<String, Object> params, String name) {
        Object value = params.get(name);
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof String[] && ((String[]) value).length == 1) {
            return ((String[]) value)[0];
        }
        if (value == null) {
            throw new IllegalArgumentException("Cannot find expected parameter '" + name + "'");
        }
        throw new IllegalArgumentException("Parameter '" + name + "' should have exactly one value");
    }
}
