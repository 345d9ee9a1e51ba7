/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.requesttype;

public class RequestType {

    private final int serviceDeskId;
    private final String key;
    private final String name;
    private final long issueTypeId;

    public RequestType(int serviceDeskId, String key, String name, long issueTypeId) {
        this.serviceDeskId = serviceDeskId;
        this.key = key;
        this.name = name;
        this.issueTypeId = issueTypeId;
    }

    public int getServiceDeskId() {
        return serviceDeskId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public long getIssueTypeId() {
        return issueTypeId;
    }
}
