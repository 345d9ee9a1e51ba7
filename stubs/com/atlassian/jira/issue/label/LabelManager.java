/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.label;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashSet;
import java.util.Set;

public class LabelManager {

    private long lastId = 10000L;

    /** Replaces the labels of the stored issue with the given names and returns the new labels. */
    public Set<Label> setLabels(ApplicationUser remoteUser, Long issueId, Set<String> labels,
            boolean sendNotification, boolean causeChangeNotification) {
        Set<Label> newLabels = new LinkedHashSet<>();
        for (String name : labels) {
            newLabels.add(new Label(++lastId, issueId, name));
        }
        MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
        if (issue != null) {
            issue.setLabels(newLabels);
        }
        return newLabels;
    }
}
