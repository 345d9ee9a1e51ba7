/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.datetime;

public enum DateTimeStyle {
    DATE,
    DATE_TIME_PICKER
}
