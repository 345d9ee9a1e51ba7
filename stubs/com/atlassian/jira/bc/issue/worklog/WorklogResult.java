/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;

/** A validated work log, ready for WorklogService to store or delete. */
public class WorklogResult {

    private final Worklog worklog;
    private final Issue issue;

    WorklogResult(Worklog worklog, Issue issue) {
        this.worklog = worklog;
        this.issue = issue;
    }

    Worklog getWorklog() {
        return worklog;
    }

    Issue getIssue() {
        return issue;
    }
}
