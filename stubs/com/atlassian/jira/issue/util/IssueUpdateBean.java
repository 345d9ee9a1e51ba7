/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** What one update of an issue is made of; handed to the IssueUpdater. */
public class IssueUpdateBean {

    final Issue changedIssue;
    final Issue originalIssue;
    final Long eventTypeId;
    final ApplicationUser user;
    final boolean sendMail;
    final boolean subtasksUpdated;
    List<ChangeItemBean> changeItems = new ArrayList<>();
    Comment comment;
    boolean dispatchEvent = true;
    Map<String, Object> params;

    public IssueUpdateBean(Issue changedIssue, Issue originalIssue, Long eventTypeId, ApplicationUser user,
            boolean sendMail, boolean subtasksUpdated) {
        this.changedIssue = changedIssue;
        this.originalIssue = originalIssue;
        this.eventTypeId = eventTypeId;
        this.user = user;
        this.sendMail = sendMail;
        this.subtasksUpdated = subtasksUpdated;
    }

    public void setChangeItems(Collection<ChangeItemBean> changeItems) {
        this.changeItems = new ArrayList<>(changeItems);
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setDispatchEvent(boolean dispatchEvent) {
        this.dispatchEvent = dispatchEvent;
    }

    /** Parameters of the event that the update sends, e.g. "eventsource". */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
