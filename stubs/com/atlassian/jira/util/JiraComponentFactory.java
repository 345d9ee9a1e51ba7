/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

public class JiraComponentFactory {

    private static final JiraComponentFactory INSTANCE = new JiraComponentFactory();

    public static JiraComponentFactory getInstance() {
        return INSTANCE;
    }
}
