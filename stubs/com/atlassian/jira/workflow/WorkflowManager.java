/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.Workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Host;
import standin.WorkflowEngine;

/**
 * Keeps the workflows of the host in memory, by name. Which workflow an issue uses comes from
 * WorkflowSchemeManager; a project or issue type without one uses the workflow named "jira".
 */
public class WorkflowManager {

    public static final String DEFAULT_WORKFLOW_NAME = "jira";

    private final Map<String, JiraWorkflow> workflowsByName = new LinkedHashMap<>();

    /** Stand-in: how a test or the host adds a workflow. */
    public synchronized void addWorkflow(JiraWorkflow workflow) {
        workflowsByName.put(workflow.getName(), workflow);
    }

    public synchronized JiraWorkflow getWorkflow(String name) {
        return name == null ? null : workflowsByName.get(name);
    }

    public synchronized Collection<JiraWorkflow> getWorkflows() {
        return new ArrayList<>(workflowsByName.values());
    }

    public JiraWorkflow getWorkflow(Issue issue) {
        if (issue == null || issue.getProjectId() == null) {
            return null;
        }
        return getWorkflow(issue.getProjectId(), issue.getIssueTypeId());
    }

    public JiraWorkflow getWorkflow(Long projectId, String issueTypeId) {
        Project project = Host.get(ProjectManager.class).getProjectObj(projectId);
        Map<String, String> workflowMap = Host.get(WorkflowSchemeManager.class).getWorkflowMap(project);
        String name = workflowMap.get(issueTypeId);
        if (name == null) {
            name = workflowMap.get(null);
        }
        return getWorkflow(name != null ? name : DEFAULT_WORKFLOW_NAME);
    }

    /** OSWorkflow's engine over the host's workflows, acting as the user. */
    public Workflow makeWorkflow(ApplicationUser user) {
        return new WorkflowEngine(user);
    }
}
