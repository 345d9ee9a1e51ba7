/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the parent to sub-task links in memory, by parent issue id. */
public class SubTaskManager {

    private final Map<Long, List<Issue>> subTasksByParentId = new LinkedHashMap<>();

    public synchronized void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser)
            throws CreateException {
        if (parentIssue == null || subTaskIssue == null || parentIssue.getId() == null) {
            throw new CreateException("A sub-task link needs a stored parent issue and a sub-task.");
        }
        List<Issue> subTasks = subTasksByParentId.computeIfAbsent(parentIssue.getId(), id -> new ArrayList<>());
        for (Issue linked : subTasks) {
            if (linked.getId() != null && linked.getId().equals(subTaskIssue.getId())) {
                return;
            }
        }
        subTasks.add(subTaskIssue);
    }

    /** A new collection; empty when the issue has no sub-tasks. */
    public synchronized Collection<Issue> getSubTaskObjects(Issue parentIssue) {
        List<Issue> subTasks = parentIssue == null ? null : subTasksByParentId.get(parentIssue.getId());
        return subTasks == null ? new ArrayList<>() : new ArrayList<>(subTasks);
    }
}
