/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 * The stand-in host never has a licence for the plug-in.
 */
package com.atlassian.upm.api.license;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import standin.Host;

public class PluginLicenseManager {

    /** Always empty: no licence. */
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    /** The key of the plug-in the host runs. */
    public String getPluginKey() {
        return Host.get(Plugin.class).getKey();
    }
}
