/*
 * Stand-in for the host (the plug-in framework): only what the plug-in calls. Not the real API.
 */
package com.atlassian.plugin;

public class PluginInformation {

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
