/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/** What a user enters to log work on an issue. */
public interface WorklogInputParameters {

    Issue getIssue();

    /** As the user typed it, e.g. "1h 30m". */
    String getTimeSpent();

    Date getStartDate();

    String getComment();
}
