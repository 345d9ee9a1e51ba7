/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.ArrayList;
import java.util.List;

public class DefaultIssueChangeHolder implements IssueChangeHolder {

    private List<ChangeItemBean> changeItems = new ArrayList<>();
    private Comment comment;

    public DefaultIssueChangeHolder() {
    }

    /** The holder's own list, which callers may add to. */
    @Override
    public List<ChangeItemBean> getChangeItems() {
        return changeItems;
    }

    @Override
    public void setChangeItems(List<ChangeItemBean> changeItems) {
        this.changeItems = changeItems;
    }

    @Override
    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
