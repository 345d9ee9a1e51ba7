package ch.lorlenix.jira.jsu.service.impl.jsd.organizationType;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation is to be used when no Service Desk is installed. Functions executed on it are NO-OPs
 *
 */
public class NoOpJsdOrganizationServiceDelegateImpl implements JsdOrganizationServiceDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(NoOpJsdOrganizationServiceDelegateImpl.class);

  @Override
  public List getCustomerOrganizations(ApplicationUser applicationUser, Issue targetIssue, String orgName) {
    LOG.warn(
        "It looks like there is a Organization field somewhere in the configuration of a JSU module. However Jira Service Desk is not installed or not properly enabled.");
    return Collections.emptyList();
  }
}
