/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentManager {

    private final List<Comment> comments = new ArrayList<>();
    private long lastId = 10000L;

    public Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent) {
        Date now = new Date();
        return create(issue, author, author, body, null, null, now, now, dispatchEvent, true);
    }

    public Comment create(Issue issue, ApplicationUser author, ApplicationUser updateAuthor, String body,
            String groupLevel, Long roleLevelId, Date created, Date updated, boolean dispatchEvent,
            boolean modifyIssueUpdateDate) {
        // This stub ignores dispatchEvent and modifyIssueUpdateDate, so no event fires and the
        // issue's updated time stays, unlike Jira, which does both when asked.
        Comment comment = new Comment(++lastId, issue, author, updateAuthor, body, groupLevel, roleLevelId, created,
                updated);
        comments.add(comment);
        return comment;
    }

    /** The issue's comments, oldest first. */
    public List<Comment> getComments(Issue issue) {
        List<Comment> found = new ArrayList<>();
        for (Comment comment : comments) {
            if (comment.issue == issue || (issue.getId() != null && issue.getId().equals(comment.issue.getId()))) {
                found.add(comment);
            }
        }
        return found;
    }

    /** The issue's newest comment, or null. */
    public Comment getLastComment(Issue issue) {
        List<Comment> found = getComments(issue);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
