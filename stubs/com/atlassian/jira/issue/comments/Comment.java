/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class Comment {

    private final Long id;
    /** The commented issue; read by the CommentManager. */
    final Issue issue;
    private final ApplicationUser author;
    private final ApplicationUser updateAuthor;
    private final String body;
    private final String groupLevel;
    private final Long roleLevelId;
    private final Date created;
    private final Date updated;
    /** Whether only the Service Desk agents see the comment. */
    private boolean internal;

    public Comment(Long id, Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body,
            String groupLevel, Long roleLevelId, Date created, Date updated) {
        this.id = id;
        this.issue = issue;
        this.author = author;
        this.updateAuthor = updateAuthor;
        this.body = body;
        this.groupLevel = groupLevel;
        this.roleLevelId = roleLevelId;
        this.created = created;
        this.updated = updated;
    }

    public Long getId() {
        return id;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return author;
    }

    public ApplicationUser getUpdateAuthorApplicationUser() {
        return updateAuthor;
    }

    public String getBody() {
        return body;
    }

    /** The group that may see the comment, or null. */
    public String getGroupLevel() {
        return groupLevel;
    }

    /** The id of the project role that may see the comment, or null. */
    public Long getRoleLevelId() {
        return roleLevelId;
    }

    public Date getCreated() {
        return created;
    }

    public Date getUpdated() {
        return updated;
    }

    public boolean isInternal() {
        return internal;
    }

    /** Stand-in: the Service Desk marks the comments it creates for its agents only. */
    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
