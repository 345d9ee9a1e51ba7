/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.datetime;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.TimeZone;

import standin.Host;

public class DateTimeFormatterFactory {

    /** A date formatter with the host's default locale and time zone. */
    public DateTimeFormatter formatter() {
        return new DateTimeFormatter(DateTimeStyle.DATE, Host.get(ApplicationProperties.class).getDefaultLocale(),
                TimeZone.getDefault());
    }
}
