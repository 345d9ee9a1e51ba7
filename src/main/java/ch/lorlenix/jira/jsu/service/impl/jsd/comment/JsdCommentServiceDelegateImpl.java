/*
 * Creates service desk comments through a ServiceDeskCommentService held in a single field.
 * Parameters are built with its builder, and then its createServiceDeskComment method is called by
 * reflection with the calling user. The constructor casts its Object argument, so anything other
 * than a ServiceDeskCommentService fails there with ClassCastException.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.comment;

import ch.lorlenix.jira.jsu.service.JsdServiceRuntimeException;
import ch.lorlenix.jira.jsu.util.ReflectionUtil;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentCreateParameters;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;

public class JsdCommentServiceDelegateImpl implements JsdCommentServiceDelegate {

  private final ServiceDeskCommentService serviceDeskCommentService;

  public JsdCommentServiceDelegateImpl(Object serviceDeskCommentService) {
    this.serviceDeskCommentService = (ServiceDeskCommentService) serviceDeskCommentService;
  }

  @Override
  public void createServiceDeskComment(ApplicationUser user, ApplicationUser author, String body, Issue issue, boolean publicComment) {
    ServiceDeskCommentCreateParameters createParameters = serviceDeskCommentService.newCreateBuilder()
        .author(author)
        .body(body)
        .publicComment(publicComment)
        .issue(issue)
        .build();
    try {
      // Any failure of the reflective call, including one thrown by the target method, becomes an
      // unchecked JsdServiceRuntimeException; failures while building the parameters above are not
      // wrapped.
      ReflectionUtil.invokeMethod(serviceDeskCommentService, "createServiceDeskComment", new Object[]{ user, createParameters },
          new Class[]{ ApplicationUser.class, ServiceDeskCommentCreateParameters.class});
    } catch (Exception ex) {
      throw new JsdServiceRuntimeException("Unable to create internal Note!", ex);
    }
  }
}
