/*
 * Stand-in for the host (Jira configurable objects): only what the plug-in calls. Not the real API.
 */
package com.atlassian.configurable;

public class ObjectConfiguration {
}
