/*
 * Contract for mapping between a service desk request type name and its
 * portal-key/request-type-key value in an issue's project.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.requestType;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface JsdRequestTypeServiceDelegate {

  String getCustomerRequestTypeValue(ApplicationUser applicationUser, Issue targetIssue, String reqTypeName);

  String getRequestTypeName(ApplicationUser applicationUser, Issue targetIssue, Object vpOrigin);
}
