/*
 * Stands in for the request type delegate when service desk is unavailable: both methods log the
 * same warning and return null, matching what callers get from a failed lookup.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.requestType;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation is to be used when no Service Desk is installed. Functions executed on it are NO-OPs
 *
 */
public class NoOpJsdRequestTypeServiceDelegateImpl implements JsdRequestTypeServiceDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(NoOpJsdRequestTypeServiceDelegateImpl.class);

  @Override
  public String getCustomerRequestTypeValue(ApplicationUser applicationUser, Issue targetIssue, String reqTypeName) {
    return warnAndNull();
  }

  @Override
  public String getRequestTypeName(ApplicationUser applicationUser, Issue targetIssue, Object vpOrigin) {
    return warnAndNull();
  }

  /**
   * Shared by both methods; the warning is logged on every call.
   */
  private String warnAndNull() {
    LOG.warn(
        "It looks like there is a Customer Request Type field somewhere in the configuration of a JSU module. However Jira Service Desk is not installed or not properly enabled.");
    return null;
  }
}
