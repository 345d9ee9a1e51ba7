package ch.lorlenix.jira.jsu.service;

/**
 * Reading / saving configuration settings.
 */
public interface ConfigurationService {

    /** plugin to read settings from */
    static final String JSU_PLUGIN_KEY = "com.googlecode.jira-suite-utilities";

    /**
     * Get API key for Google Maps fields.
     */
    String getGoogleMapsApiKey();

    /**
     * Save API key for Google Maps field.
     *
     * @param apiKey
     */
    void saveGoogleMapsApiKey(String apiKey);

    /**
     * Whether Google Analytics is enabled or not.
     */
    boolean getAnalyticsEnabledSetting();

    /**
     * Store flag for Google Analytics enabled or not.
     * @param enabled
     */
    void saveAnalyticsEnabledSetting(boolean enabled);
}
