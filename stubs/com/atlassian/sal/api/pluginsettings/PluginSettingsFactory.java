/*
 * Stand-in for the host (SAL): only what the plug-in calls. Not the real API.
 */
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {

    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
