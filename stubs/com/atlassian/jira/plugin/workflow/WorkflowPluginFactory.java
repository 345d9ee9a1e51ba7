/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

/** Turns the form a workflow admin submits into the args stored on the descriptor. */
public interface WorkflowPluginFactory {

    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
