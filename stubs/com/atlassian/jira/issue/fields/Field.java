/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields;

public interface Field {

    String getId();

    String getName();

    /** The stand-in host has no translations: the name key is the name itself. */
    String getNameKey();

    int compareTo(Object o);
}
