/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

/** Turns the form a workflow admin submits into the args stored on the descriptor. */
public interface WorkflowPluginFactory {

    /** The params of a module view: "input-parameters", "edit-parameters" or "view". */
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
