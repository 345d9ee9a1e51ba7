/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.util.List;

public interface IssueChangeHolder {

    List<ChangeItemBean> getChangeItems();

    void setChangeItems(List<ChangeItemBean> changeItems);

    Comment getComment();
}
