/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin.webfragment.model;

public class JiraHelper {
}
