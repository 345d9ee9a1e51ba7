/*
 * Stand-in for the host (the plug-in framework): only what the plug-in calls. Not the real API.
 * The stand-in host has one plug-in, the Plugin of standin.Host, and it is enabled.
 */
package com.atlassian.plugin;

import standin.Host;

public class PluginAccessor {

    /** The plug-in with this key, or null. */
    public Plugin getPlugin(String key) {
        Plugin plugin = Host.get(Plugin.class);
        return key != null && key.equals(plugin.getKey()) ? plugin : null;
    }

    public boolean isPluginEnabled(String key) {
        return getPlugin(key) != null;
    }
}
