/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.worklog;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Host;

/**
 * Keeps the work logged on issues in memory, by issue id. Problems are reported into the
 * context's error collection, and the call then hands back null. The stand-in keeps no remaining
 * estimates, so the auto-adjusting and the retaining calls do the same; it sends no events and
 * lets every user log and delete work.
 */
public class WorklogService {

    private final Map<Long, List<Worklog>> worklogsByIssueId = new LinkedHashMap<>();
    private long lastId = 10000L;

    /** The host setting "jira.option.timetracking", on by default. */
    public boolean isTimeTrackingEnabled() {
        return Host.get(ApplicationProperties.class).getOption("jira.option.timetracking");
    }

    public boolean hasPermissionToCreate(JiraServiceContext context, Issue issue, boolean isEditableCheckRequired) {
        return issue != null;
    }

    public boolean hasPermissionToDelete(JiraServiceContext context, Worklog worklog) {
        return worklog != null;
    }

    /** A new list, oldest first. */
    public synchronized List<Worklog> getByIssue(JiraServiceContext context, Issue issue) {
        List<Worklog> worklogs = issue == null ? null : worklogsByIssueId.get(issue.getId());
        return worklogs == null ? new ArrayList<>() : new ArrayList<>(worklogs);
    }

    /** Needs a stored issue and a time spent the host can read, e.g. "1h 30m". */
    public WorklogResult validateCreate(JiraServiceContext context, WorklogInputParameters params) {
        Issue issue = params.getIssue();
        if (issue == null || issue.getId() == null) {
            context.getErrorCollection().addErrorMessage("Work can only be logged on a stored issue.");
            return null;
        }
        Long timeSpent;
        try {
            timeSpent = Host.get(JiraDurationUtils.class).parseDuration(params.getTimeSpent(),
                    Host.get(ApplicationProperties.class).getDefaultLocale());
        } catch (InvalidDurationException e) {
            context.getErrorCollection().addError("timeLogged", "Invalid time duration entered.");
            return null;
        }
        Date startDate = params.getStartDate() != null ? params.getStartDate() : new Date();
        return new WorklogResult(new Worklog(null, params.getComment(), startDate, timeSpent), issue);
    }

    public Worklog createAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result,
            boolean dispatchEvent) {
        return create(result);
    }

    public Worklog createAndRetainRemainingEstimate(JiraServiceContext context, WorklogResult result,
            boolean dispatchEvent) {
        return create(result);
    }

    private synchronized Worklog create(WorklogResult result) {
        Worklog given = result.getWorklog();
        Worklog stored = new Worklog(++lastId, given.getComment(), given.getStartDate(), given.getTimeSpent());
        worklogsByIssueId.computeIfAbsent(result.getIssue().getId(), id -> new ArrayList<>()).add(stored);
        return stored;
    }

    public synchronized WorklogResult validateDelete(JiraServiceContext context, Long worklogId) {
        for (Map.Entry<Long, List<Worklog>> entry : worklogsByIssueId.entrySet()) {
            for (Worklog worklog : entry.getValue()) {
                if (worklog.getId().equals(worklogId)) {
                    return new WorklogResult(worklog, null);
                }
            }
        }
        context.getErrorCollection().addErrorMessage("No work log with id " + worklogId);
        return null;
    }

    public boolean deleteAndAutoAdjustRemainingEstimate(JiraServiceContext context, WorklogResult result,
            boolean dispatchEvent) {
        return delete(result);
    }

    public boolean deleteAndRetainRemainingEstimate(JiraServiceContext context, WorklogResult result,
            boolean dispatchEvent) {
        return delete(result);
    }

    private synchronized boolean delete(WorklogResult result) {
        for (List<Worklog> worklogs : worklogsByIssueId.values()) {
            if (worklogs.remove(result.getWorklog())) {
                return true;
            }
        }
        return false;
    }
}
