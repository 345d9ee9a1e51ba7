/*
 * Reads and writes two global settings, a Google Maps API key and an analytics switch, through SAL
 * plugin settings, and keeps no value in this class beyond the factory. Both values are stored as
 * strings.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the plugin's settings in the global SAL plugin settings, under keys prefixed with the
 * plugin key. Analytics stay enabled until they are switched off.
 */
@Named("configurationService")
public class DefaultConfigurationService implements ConfigurationService {

    private static final String GOOGLE_MAPS_API_KEY = JSU_PLUGIN_KEY + ".googleMapsApiKey";
    private static final String ANALYTICS_ENABLED = JSU_PLUGIN_KEY + ".analyticsEnabled";

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    @Inject
    public DefaultConfigurationService(PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    /**
     * Fetched anew on each call rather than cached, and every getter and saver goes through it.
     */
    private PluginSettings getSettings() {
        return pluginSettingsFactory.createGlobalSettings();
    }

    @Override
    public String getGoogleMapsApiKey() {
        // Null when no key is stored; saveGoogleMapsApiKey writes this entry only as a String.
        return (String) getSettings().get(GOOGLE_MAPS_API_KEY);
    }

    @Override
    public void saveGoogleMapsApiKey(String apiKey) {
        // null or empty removes the key
        if (StringUtils.isEmpty(apiKey)) {
            getSettings().remove(GOOGLE_MAPS_API_KEY);
        } else {
            getSettings().put(GOOGLE_MAPS_API_KEY, apiKey);
        }
    }

    @Override
    public boolean getAnalyticsEnabledSetting() {
        Object enabled = getSettings().get(ANALYTICS_ENABLED);
        // An absent entry counts as enabled; otherwise the string is parsed, so "TRUE" gives true
        // and anything else, e.g. "yes", gives false.
        return enabled == null || Boolean.parseBoolean((String) enabled);
    }

    @Override
    public void saveAnalyticsEnabledSetting(boolean enabled) {
        // Written as "true" or "false", the form getAnalyticsEnabledSetting parses.
        getSettings().put(ANALYTICS_ENABLED, Boolean.toString(enabled));
    }
}
