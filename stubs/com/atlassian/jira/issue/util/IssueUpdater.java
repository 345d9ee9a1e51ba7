/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;

public class IssueUpdater {

    /**
     * Stores the changed issue through the IssueManager. The stand-in keeps no change history and
     * sends no events, so the change items, comment and event settings of the bean are not used.
     */
    public void doUpdate(IssueUpdateBean issueUpdateBean, boolean generateChangeItems) {
        if (issueUpdateBean.changedIssue instanceof MutableIssue && issueUpdateBean.changedIssue.getId() != null) {
            ComponentAccessor.getIssueManager().updateIssue(issueUpdateBean.user,
                    (MutableIssue) issueUpdateBean.changedIssue, null, issueUpdateBean.sendMail);
        }
    }
}
