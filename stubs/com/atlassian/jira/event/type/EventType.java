/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.event.type;

public class EventType {

    public static final Long ISSUE_UPDATED_ID = 2L;
}
