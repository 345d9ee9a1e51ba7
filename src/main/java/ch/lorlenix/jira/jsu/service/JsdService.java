package ch.lorlenix.jira.jsu.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Rather dirty and generic way to access service desk / jira core.
 * <ul>
 * What we need:
 * <li>Get the selected value of the "Request Type" field from the JSD</li>
 * <li>Create private comments on the JSD</li>
 * <li>Get the selected values of the service desk fields (e.g. Organisations, ...)</li>
 * </ul>
 */
public interface JsdService {

    /**
     * Get the selected value of the request type field.
     *
     * @param user
     * @param issue
     * @param issueKey
     * @return null, if there is no selected value attached to the issue.
     */
    String getCustomerRequestTypeValue(ApplicationUser user, Issue issue, String issueKey);

    /**
     * Get the name of the request type.
     *
     * @param user
     * @param serviceDeskIssue
     * @param customField
     * @return null, if there is no selected value attached to the issue.
     */
    String getRequestTypeName(ApplicationUser user, Issue serviceDeskIssue, Object customField);

    /**
     * Get all selected organizations.
     *
     * @param user
     * @param issue
     * @param servicedeskCommentFieldKey
     */
    List getCustomerOrganizations(ApplicationUser user, Issue issue, String servicedeskCommentFieldKey);

    /**
     * Create a comment on a requests.
     *
     * @param user the issuer
     * @param createdBy true author of a comment
     * @param body text of the comment
     * @param issue issue to add a comment to
     * @param isPublic true makes the comment visible to all involved parties, else visible for the SD agents only
     */
    void createServiceDeskComment(ApplicationUser user, ApplicationUser createdBy, String body, Issue issue, boolean isPublic);
}
