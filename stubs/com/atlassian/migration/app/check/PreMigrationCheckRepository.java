/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.check;

import java.util.Set;

public interface PreMigrationCheckRepository {

    Set<CheckSpec> getAvailableChecks();

    CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext);
}
