/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.atlassian.jira.project.Project;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps in memory which workflow each project uses for each issue type: a map from issue type id
 * to workflow name, where the null key holds the project's default workflow.
 */
public class WorkflowSchemeManager {

    private final Map<Long, Map<String, String>> workflowMapsByProjectId = new LinkedHashMap<>();

    /** Stand-in: how a test or the host gives a project its workflows. */
    public synchronized void setWorkflowMap(Project project, Map<String, String> workflowMap) {
        workflowMapsByProjectId.put(project.getId(), new LinkedHashMap<>(workflowMap));
    }

    /** A new map; empty when the project has no workflows set. */
    public synchronized Map<String, String> getWorkflowMap(Project project) {
        Map<String, String> workflowMap = project == null ? null : workflowMapsByProjectId.get(project.getId());
        return workflowMap == null ? new LinkedHashMap<>() : new LinkedHashMap<>(workflowMap);
    }
}
