/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.portal;

public class Portal {

    private final String key;
    private final long projectId;

    public Portal(String key, long projectId) {
        this.key = key;
        this.projectId = projectId;
    }

    public String getKey() {
        return key;
    }

    public long getProjectId() {
        return projectId;
    }
}
