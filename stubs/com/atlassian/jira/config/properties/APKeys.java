/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config.properties;

public class APKeys {

    public static final String JIRA_DATE_PICKER_JAVA_FORMAT = "jira.date.picker.java.format";
    public static final String JIRA_DATE_TIME_PICKER_JAVA_FORMAT = "jira.date.time.picker.java.format";
}
