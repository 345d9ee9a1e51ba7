/*
 * Lists the event kinds the analytics service can receive, each with the camel-case name it is
 * reported under.
 */
package ch.lorlenix.jira.jsu.analytics.service;

public enum AnalyticsEvent {
    INSTALLED("installed"),
    ENABLED("enabled"),
    DISABLED("disabled"),
    UNINSTALLED("uninstalled"),
    ADMINISTRATION("administration"),
    WORKFLOW_EXTENSION_CONFIGURATION("workflowExtensionConfiguration"),
    WORKFLOW_EXTENSION_EXECUTION("workflowExtensionExecution"),
    ADMINISTRATION_ERROR("administrationError"),
    WORKFLOW_EXTENSION_CONFIGURATION_ERROR("workflowExtensionConfigurationError"),
    WORKFLOW_EXTENSION_EXECUTION_ERROR("workflowExtensionExecutionError"),
    MIGRATION("migration");

    /**
     * Reported name, which can differ from the constant, as in workflowExtensionConfiguration.
     */
    private final String name;

    AnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
