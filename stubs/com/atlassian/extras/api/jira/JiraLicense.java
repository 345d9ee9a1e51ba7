/*
 * Stand-in for the host (Atlassian extras): only what the plug-in calls. Not the real API.
 */
package com.atlassian.extras.api.jira;

public class JiraLicense {

    private final String serverId;
    private final int maximumNumberOfUsers;

    /** maximumNumberOfUsers is -1 for an unlimited licence. */
    public JiraLicense(String serverId, int maximumNumberOfUsers) {
        this.serverId = serverId;
        this.maximumNumberOfUsers = maximumNumberOfUsers;
    }

    public String getServerId() {
        return serverId;
    }

    public int getMaximumNumberOfUsers() {
        return maximumNumberOfUsers;
    }
}
