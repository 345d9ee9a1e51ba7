/*
 * Immutable pair of a plugin type and a plugin name, both set once in the constructor and exposed
 * through getters.
 */
package ch.lorlenix.jira.jsu.analytics.service;

public class AnalyticsPluginInfo {

  private final String pluginType;
  private final String pluginName;

  public AnalyticsPluginInfo(String pluginType, String pluginName) {
    this.pluginType = pluginType;
    this.pluginName = pluginName;
  }

  public String getPluginType() {
    return pluginType;
  }

  public String getPluginName() {
    return pluginName;
  }
}
