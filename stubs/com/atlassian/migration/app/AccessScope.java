/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app;

public enum AccessScope {
    APP_DATA_OTHER,
    PRODUCT_DATA_OTHER,
    MIGRATION_TRACING_IDENTITY,
    MIGRATION_TRACING_PRODUCT
}
