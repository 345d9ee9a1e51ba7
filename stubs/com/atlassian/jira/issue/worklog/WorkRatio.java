/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

public class WorkRatio {

    /** The time spent as a whole percentage of the original estimate; -1 without an estimate. */
    public static long getWorkRatio(Issue issue) {
        Long originalEstimate = issue.getOriginalEstimate();
        if (originalEstimate == null || originalEstimate <= 0) {
            return -1;
        }
        Long timeSpent = issue.getTimeSpent();
        return (timeSpent == null ? 0 : timeSpent) * 100 / originalEstimate;
    }
}
