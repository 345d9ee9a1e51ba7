/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public class ServiceDeskCommentCreateParameters {

    private final ApplicationUser author;
    private final String body;
    private final boolean publicComment;
    private final Issue issue;

    public ServiceDeskCommentCreateParameters(ApplicationUser author, String body, boolean publicComment, Issue issue) {
        this.author = author;
        this.body = body;
        this.publicComment = publicComment;
        this.issue = issue;
    }

    public ApplicationUser getAuthor() {
        return author;
    }

    public String getBody() {
        return body;
    }

    public boolean isPublicComment() {
        return publicComment;
    }

    public Issue getIssue() {
        return issue;
    }
}
