/*
 * Stand-in for the host (the plug-in framework): only what the plug-in calls. Not the real API.
 * The stand-in host runs one plug-in; standin.HostStart fills this in from its descriptor.
 */
package com.atlassian.plugin;

public class Plugin {

    private String key;
    private final PluginInformation pluginInformation = new PluginInformation();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public PluginInformation getPluginInformation() {
        return pluginInformation;
    }

    /** The plug-in's classes share the host's class loader in the stand-in host. */
    public ClassLoader getClassLoader() {
        return Plugin.class.getClassLoader();
    }
}
