/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;

public class IssueUpdater {

    /**
     * Stores the changed issue through the IssueManager and its change items in the issue's change
     * history. The stand-in sends no events, so the comment and event settings of the bean are not
     * used.
     */
    public void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems) {
        if (issueUpdateBean.changedIssue instanceof MutableIssue && issueUpdateBean.changedIssue.getId() != null) {
            ComponentAccessor.getIssueManager().updateIssue(issueUpdateBean.user,
                    (MutableIssue) issueUpdateBean.changedIssue, null, issueUpdateBean.sendMail);
            ComponentAccessor.getComponent(ChangeHistoryManager.class).addChangeItems(issueUpdateBean.changedIssue,
                    issueUpdateBean.changeItems);
        }
    }
}
