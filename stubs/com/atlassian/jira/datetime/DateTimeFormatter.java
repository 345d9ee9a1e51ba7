/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.datetime;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import standin.Host;

/** Formats dates in a style, with the host's date pattern, locale and time zone. */
public class DateTimeFormatter {

    private final DateTimeStyle style;
    private final Locale locale;
    private final TimeZone zone;

    public DateTimeFormatter(DateTimeStyle style, Locale locale, TimeZone zone) {
        this.style = style;
        this.locale = locale;
        this.zone = zone;
    }

    public DateTimeFormatter withStyle(DateTimeStyle style) {
        return new DateTimeFormatter(style, locale, zone);
    }

    /** The stand-in users have no locale or time zone of their own, so the host ones are kept. */
    public DateTimeFormatter forLoggedInUser() {
        return new DateTimeFormatter(style, locale, zone);
    }

    public String format(Date date) {
        String pattern = Host.get(ApplicationProperties.class).getDefaultBackedString(
                style == DateTimeStyle.DATE_TIME_PICKER ? APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT : APKeys.JIRA_DATE_PICKER_JAVA_FORMAT);
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
