/*
 * Turns issues, ids or keys into mutable issues through the issue service, acting as the given
 * user. Every method first checks its arguments with Validate.notNull, which throws
 * NullPointerException with a message naming the argument.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.lang3.Validate;

public class IssueUtils {

    /**
     * %s is filled with the argument name, e.g. "The argument 'issue' may not be null.".
     */
    private static final String STR_FMT_NOT_NULL = "The argument '%s' may not be null.";
    private static final String STR_ISSUE_SERVICE = "issueService";

    private IssueUtils() {

    }

    public static MutableIssue makeIssueMutable(final IssueService issueService, final Issue issue, final ApplicationUser user) {
        Validate.notNull(issueService, STR_FMT_NOT_NULL, STR_ISSUE_SERVICE);
        Validate.notNull(issue, STR_FMT_NOT_NULL, "issue");
        Validate.notNull(user, STR_FMT_NOT_NULL, "user");
        // An issue that is already mutable is returned as the same object without a service call;
        // any other issue is looked up again by its id.
        if (issue instanceof MutableIssue) {
            return (MutableIssue) issue;
        }
        final IssueService.IssueResult issueResult = issueService.getIssue(user, issue.getId());
        return issueResult.getIssue();
    }

    /**
     * Looks the issue up by id as the user and returns the issue held by the service result.
     */
    public static MutableIssue getMutableIssueById(final IssueService issueService, final ApplicationUser user, final Long issueId) {
        Validate.notNull(issueService, STR_FMT_NOT_NULL, STR_ISSUE_SERVICE);
        Validate.notNull(issueId, STR_FMT_NOT_NULL, "issueId");
        Validate.notNull(user, STR_FMT_NOT_NULL, "user");
        final IssueService.IssueResult issueResult = issueService.getIssue(user, issueId);
        return issueResult.getIssue();
    }

    /**
     * Same lookup as by id, but by issue key.
     */
    public static MutableIssue getMutableIssueByKey(final IssueService issueService, final ApplicationUser user, final String issueKey) {
        Validate.notNull(issueService, STR_FMT_NOT_NULL, STR_ISSUE_SERVICE);
        Validate.notNull(issueKey, STR_FMT_NOT_NULL, "issueKey");
        Validate.notNull(user, STR_FMT_NOT_NULL, "user");
        final IssueService.IssueResult issueResult = issueService.getIssue(user, issueKey);
        return issueResult.getIssue();
    }

}
