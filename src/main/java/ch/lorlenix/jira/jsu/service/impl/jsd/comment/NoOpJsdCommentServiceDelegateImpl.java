package ch.lorlenix.jira.jsu.service.impl.jsd.comment;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * delegate to be used if no JSD is installed.
 *
 */
public class NoOpJsdCommentServiceDelegateImpl implements JsdCommentServiceDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(NoOpJsdCommentServiceDelegateImpl.class);

  private final CommentManager commentManager;

  /**
   * The CommentManager is fetched once, so ComponentAccessor must be available when this is
   * constructed.
   */
  public NoOpJsdCommentServiceDelegateImpl() {
    commentManager = ComponentAccessor.getCommentManager();
  }

  /**
   * {@inheritDoc}
   * 
   * If no JSD is installed, then a normal Jira comment is created instead of a JSD internal note.
   */
  @Override
  public void createServiceDeskComment(ApplicationUser user, ApplicationUser author, String body, Issue issue, boolean publicComment) {

    // Logged on every call. user and publicComment are not used: the comment is created as author,
    // with the event flag set.
    LOG.warn(
        "It looks like there is an internal service desk note somewhere in the configuration of a JSU module. However Jira Service Desk is not installed or not properly enabled.");

    // Create a standard Jira comment...
    commentManager.create(issue, author, body, true);
  }
}
