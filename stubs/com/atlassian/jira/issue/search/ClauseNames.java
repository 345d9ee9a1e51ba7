/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.search;

/** The names by which JQL refers to a field. */
public class ClauseNames {

    private final String primaryName;

    public ClauseNames(String primaryName) {
        this.primaryName = primaryName;
    }

    public String getPrimaryName() {
        return primaryName;
    }
}
