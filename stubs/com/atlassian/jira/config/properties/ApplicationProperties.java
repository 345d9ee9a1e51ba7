/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config.properties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The host settings: values set in the host, backed by the host defaults. Options are settings
 * whose value is "true" or "false".
 */
public class ApplicationProperties {

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private volatile Locale defaultLocale = Locale.getDefault();

    public ApplicationProperties() {
        defaults.put(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT, "dd/MMM/yy");
        defaults.put(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT, "dd/MMM/yy h:mm a");
        defaults.put("jira.option.allowunassigned", "false");
        defaults.put("jira.option.issuelinking", "true");
        defaults.put("jira.option.timetracking", "true");
        defaults.put("jira.search.views.default.max", "1000");
    }

    /** The value set in the host, or null when none is set. */
    public synchronized String getString(String key) {
        return values.get(key);
    }

    public synchronized void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The host default, whatever is set. */
    public synchronized String getDefaultString(String key) {
        return defaults.get(key);
    }

    /** The value set in the host, or else the host default. */
    public synchronized String getDefaultBackedString(String key) {
        String value = values.get(key);
        return value != null ? value : defaults.get(key);
    }

    public boolean getOption(String key) {
        return Boolean.parseBoolean(getDefaultBackedString(key));
    }

    public void setOption(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public Locale getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(Locale defaultLocale) {
        this.defaultLocale = defaultLocale;
    }
}
