/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api;

public class ServiceDesk {

    private final int id;
    private final long projectId;
    private final String projectName;

    public ServiceDesk(int id, long projectId, String projectName) {
        this.id = id;
        this.projectId = projectId;
        this.projectName = projectName;
    }

    public int getId() {
        return id;
    }

    public long getProjectId() {
        return projectId;
    }

    public String getProjectName() {
        return projectName;
    }
}
