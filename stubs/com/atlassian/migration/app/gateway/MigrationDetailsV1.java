/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.gateway;

public class MigrationDetailsV1 {

    private final String migrationId;
    private final String name;
    private final String jiraClientKey;
    private final String cloudUrl;

    public MigrationDetailsV1(String migrationId, String name, String jiraClientKey, String cloudUrl) {
        this.migrationId = migrationId;
        this.name = name;
        this.jiraClientKey = jiraClientKey;
        this.cloudUrl = cloudUrl;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public String getName() {
        return name;
    }

    public String getJiraClientKey() {
        return jiraClientKey;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
