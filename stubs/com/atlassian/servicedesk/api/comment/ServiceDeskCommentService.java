/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;

import standin.Host;

/** Creates its comments as Jira comments; one that is not public is internal. */
public class ServiceDeskCommentService {

    public ServiceDeskCommentCreateParametersBuilder newCreateBuilder() {
        return new ServiceDeskCommentCreateParametersBuilder();
    }

    public void createServiceDeskComment(ApplicationUser user, ServiceDeskCommentCreateParameters parameters) {
        Comment comment = Host.get(CommentManager.class).create(parameters.getIssue(), parameters.getAuthor(),
                parameters.getBody(), true);
        comment.setInternal(!parameters.isPublicComment());
    }
}
