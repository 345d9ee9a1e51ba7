/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class ServiceDeskCommentCreateParametersBuilder {

    private ApplicationUser author;
    private String body;
    private boolean publicComment;
    private Issue issue;

    public ServiceDeskCommentCreateParametersBuilder author(ApplicationUser author) {
        this.author = author;
        return this;
    }

    public ServiceDeskCommentCreateParametersBuilder body(String body) {
        this.body = body;
        return this;
    }

    public ServiceDeskCommentCreateParametersBuilder publicComment(boolean publicComment) {
        this.publicComment = publicComment;
        return this;
    }

    public ServiceDeskCommentCreateParametersBuilder issue(Issue issue) {
        this.issue = issue;
        return this;
    }

    public ServiceDeskCommentCreateParameters build() {
        return new ServiceDeskCommentCreateParameters(author, body, publicComment, issue);
    }
}
