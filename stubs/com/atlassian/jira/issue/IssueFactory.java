/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

public class IssueFactory {

    /** A new, empty issue that is not stored. */
    public MutableIssue getIssue() {
        return new MutableIssue();
    }

    /** A copy of the issue's data (its id included), not stored. */
    public MutableIssue cloneIssue(Issue issue) {
        return new MutableIssue((MutableIssue) issue);
    }
}
