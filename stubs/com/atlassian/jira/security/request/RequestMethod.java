/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST
}
