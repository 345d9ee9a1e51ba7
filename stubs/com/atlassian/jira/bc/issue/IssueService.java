/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import standin.Host;

/** Reads issues from IssueManager; creating and updating issues are not there yet. */
public class IssueService {

    /** The outcome of a create validation; valid when it has no errors. */
    public static class CreateValidationResult {

        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        public CreateValidationResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }

    /** The outcome of an update validation; valid when it has no errors. */
    public static class UpdateValidationResult {

        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        public UpdateValidationResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }

    /** An issue, or the errors that kept the service from handing one back. */
    public static class IssueResult {

        private final MutableIssue issue;
        private final ErrorCollection errorCollection;

        public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }

        public MutableIssue getIssue() {
            return issue;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }

    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        MutableIssue issue = issueId == null ? null : Host.get(IssueManager.class).getIssueObject(issueId);
        return result(issue, "No issue with id " + issueId);
    }

    /** IssueManager has no lookup by key yet in the stand-in host. */
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        throw new UnsupportedOperationException("looking up issues by key is not there yet in the stand-in host");
    }

    private static IssueResult result(MutableIssue issue, String notFound) {
        ErrorCollection errors = new ErrorCollection();
        if (issue == null) {
            errors.addErrorMessage(notFound);
        }
        return new IssueResult(issue, errors);
    }

    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        throw new UnsupportedOperationException("creating issues is not there yet in the stand-in host");
    }

    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId,
            IssueInputParameters issueInputParameters) {
        throw new UnsupportedOperationException("creating sub-tasks is not there yet in the stand-in host");
    }

    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        throw new UnsupportedOperationException("creating issues is not there yet in the stand-in host");
    }

    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId,
            IssueInputParameters issueInputParameters) {
        throw new UnsupportedOperationException("updating issues is not there yet in the stand-in host");
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        throw new UnsupportedOperationException("updating issues is not there yet in the stand-in host");
    }
}
