/*
 * Contract for looking up customer organizations by comma-separated names in an issue's service
 * desk.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.organizationType;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface JsdOrganizationServiceDelegate {

  List getCustomerOrganizations(ApplicationUser applicationUser, Issue targetIssue, String orgName);
}
