/*
 * Names the configuration properties that the analytics services look up in the Spring
 * Environment; getValue returns the property key itself, not the configured value.
 */
package ch.lorlenix.jira.jsu.analytics.service;

public enum  PropertyKeys {
  ANALYTICS_DISABLED ("jsu.analytics.disabled"),
  ANALYTICS_VALIDATOR_EXECUTION_DISABLED ("jsu.analytics.validator.execution.disabled"),
  ANALYTICS_CONDITION_EXECUTION_DISABLED ("jsu.analytics.condition.execution.disabled"),
  ANALYTICS_POSTFUNCTION_EXECUTION_DISABLED ("jsu.analytics.postfunction.execution.disabled"),
  /**
   * AnalyticsServiceImpl accepts console, keen or none for this property.
   */
  ANALYTICS_DESTINATION ("jsu.analytics.destination"),
  ANALYTICS_KEEN_WRITE_KEY ("jsu.analytics.keen.writeKey"),
  ANALYTICS_KEEN_PROJECT_ID ("jsu.analytics.keen.projectId"),
  JSU_APP_VERSION ("jsu.app.version");

  private final String value;

  PropertyKeys(String value){
    this.value = value;
  }

  public String getValue(){
    return value;
  }
}
