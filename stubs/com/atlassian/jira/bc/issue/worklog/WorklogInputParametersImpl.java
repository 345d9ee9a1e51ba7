/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

public class WorklogInputParametersImpl implements WorklogInputParameters {

    /** Collects the values of a new WorklogInputParameters. */
    public static class Builder {

        private Issue issue;
        private String timeSpent;
        private Date startDate;
        private String comment;

        public Builder issue(Issue issue) {
            this.issue = issue;
            return this;
        }

        public Builder timeSpent(String timeSpent) {
            this.timeSpent = timeSpent;
            return this;
        }

        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * Unlike Jira's builder, this one keeps only the issue, time spent, start date and
         * comment, with no visibility level or work log id.
         */
        public WorklogInputParameters build() {
            return new WorklogInputParametersImpl(issue, timeSpent, startDate, comment);
        }
    }

    private final Issue issue;
    private final String timeSpent;
    private final Date startDate;
    private final String comment;

    private WorklogInputParametersImpl(Issue issue, String timeSpent, Date startDate, String comment) {
        this.issue = issue;
        this.timeSpent = timeSpent;
        this.startDate = startDate;
        this.comment = comment;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Issue getIssue() {
        return issue;
    }

    @Override
    public String getTimeSpent() {
        return timeSpent;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public String getComment() {
        return comment;
    }
}
