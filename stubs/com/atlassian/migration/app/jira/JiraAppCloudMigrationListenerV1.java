/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.jira;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface JiraAppCloudMigrationListenerV1 {

    void onStartAppMigration(AppCloudMigrationGateway gateway, String transferId, MigrationDetailsV1 migrationDetails);

    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();

    /** Server workflow rule class name (the "class.name" arg) to the cloud app's rule key. */
    default Map<String, String> getSupportedWorkflowRuleMappings() {
        return Collections.emptyMap();
    }
}
