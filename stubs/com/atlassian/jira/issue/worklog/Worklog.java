/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.worklog;

import java.util.Date;

public class Worklog {

    private final Long id;
    private final String comment;
    private final Date startDate;
    private final Long timeSpent;

    /** timeSpent: in seconds. */
    public Worklog(Long id, String comment, Date startDate, Long timeSpent) {
        this.id = id;
        this.comment = comment;
        this.startDate = startDate;
        this.timeSpent = timeSpent;
    }

    public Long getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** In seconds. */
    public Long getTimeSpent() {
        return timeSpent;
    }
}
