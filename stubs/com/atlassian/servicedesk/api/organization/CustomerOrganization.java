/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.organization;

public class CustomerOrganization {

    private final String name;

    public CustomerOrganization(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
