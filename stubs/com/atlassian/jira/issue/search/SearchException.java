/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {

    public SearchException(String message) {
        super(message);
    }
}
