/*
 * Contract for creating a service desk comment on an issue, with separate calling user and comment
 * author.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.comment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface JsdCommentServiceDelegate {

  void createServiceDeskComment(ApplicationUser user, ApplicationUser author, String body, Issue issue, boolean publicComment);
}
