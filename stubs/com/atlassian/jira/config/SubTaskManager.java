/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

/** A sub-task is an issue whose parent id names its parent, as the issues hold it. */
public class SubTaskManager {

    /** Makes the sub-task an issue of the parent. */
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser remoteUser)
            throws CreateException {
        if (parentIssue == null || !(subTaskIssue instanceof MutableIssue) || parentIssue.getId() == null) {
            throw new CreateException("A sub-task link needs a stored parent issue and a sub-task.");
        }
        ((MutableIssue) subTaskIssue).setParentId(parentIssue.getId());
    }

    /** A new collection; empty when the issue has no sub-tasks. */
    public Collection<Issue> getSubTaskObjects(Issue parentIssue) {
        return parentIssue == null ? new ArrayList<>() : new ArrayList<>(parentIssue.getSubTaskObjects());
    }
}
