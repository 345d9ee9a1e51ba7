/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import standin.Host;

/** Reads, creates and updates the issues of the IssueManager. */
public class IssueService {

    /** The outcome of a create validation; valid when it has no errors. */
    public static class CreateValidationResult extends IssueResult {

        public CreateValidationResult(MutableIssue issue, ErrorCollection errorCollection) {
            super(issue, errorCollection);
        }
    }

    /** The outcome of an update validation; valid when it has no errors. */
    public static class UpdateValidationResult extends IssueResult {

        public UpdateValidationResult(MutableIssue issue, ErrorCollection errorCollection) {
            super(issue, errorCollection);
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

    /**
     * Both getIssue calls ignore the user. Jira also reports an error when the user may not browse
     * the issue, while this stub reports only an id or key it cannot find.
     */
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        MutableIssue issue = issueId == null ? null : Host.get(IssueManager.class).getIssueObject(issueId);
        return result(issue, "No issue with id " + issueId);
    }

    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        MutableIssue issue = issueKey == null ? null : Host.get(IssueManager.class).getIssueObject(issueKey);
        return result(issue, "No issue with key " + issueKey);
    }

    private static IssueResult result(MutableIssue issue, String notFound) {
        ErrorCollection errors = new ErrorCollection();
        if (issue == null) {
            errors.addErrorMessage(notFound);
        }
        return new IssueResult(issue, errors);
    }

    /** A new issue made from the parameters, with the errors of missing or unknown values. */
    public CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters) {
        return validateNew(null, issueInputParameters);
    }

    /** As validateCreate, for an issue of a sub-task type whose parent is the given issue. */
    public CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId,
            IssueInputParameters issueInputParameters) {
        return validateNew(parentId, issueInputParameters);
    }

    /**
     * Unlike Jira's create validation, this ignores the user and checks no create permission or
     * required-field configuration. It checks only the project, issue type, summary and sub-task
     * parent.
     */
    private CreateValidationResult validateNew(Long parentId, IssueInputParameters issueInputParameters) {
        MutableIssue issue = Host.get(IssueFactory.class).getIssue();
        ErrorCollection errors = new ErrorCollection();
        apply(issue, issueInputParameters, errors);
        if (issue.getProjectObject() == null) {
            errors.addError("pid", "No project with id " + issue.getProjectId() + ".");
        }
        if (issue.getIssueType() == null) {
            errors.addError("issuetype", "No issue type with id " + issue.getIssueTypeId() + ".");
        } else if (issue.getIssueType().isSubTask() != (parentId != null)) {
            errors.addError("issuetype", parentId != null ? "A sub-task needs a sub-task issue type."
                    : "Issue type is a sub-task but parent issue key or id not specified.");
        }
        if (StringUtils.isBlank(issue.getSummary())) {
            errors.addError("summary", "You must specify a summary of the issue.");
        }
        if (parentId != null) {
            if (Host.get(IssueManager.class).getIssueObject(parentId) == null) {
                errors.addErrorMessage("No parent issue with id " + parentId + ".");
            }
            issue.setParentId(parentId);
        }
        return new CreateValidationResult(issue, errors);
    }

    /** Stores the validated issue, which enters its workflow. */
    public IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult) {
        ErrorCollection errors = new ErrorCollection();
        if (!createValidationResult.isValid()) {
            errors.addErrorMessage("The issue was not validated.");
            return new IssueResult(null, errors);
        }
        Map<String, Object> fields = new HashMap<>();
        fields.put("issue", createValidationResult.getIssue());
        try {
            return new IssueResult((MutableIssue) Host.get(IssueManager.class).createIssueObject(user, fields), errors);
        } catch (CreateException e) {
            errors.addErrorMessage(e.getMessage());
            return new IssueResult(null, errors);
        }
    }

    /** The stored issue with the parameters applied. */
    public UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId,
            IssueInputParameters issueInputParameters) {
        // Unlike Jira, this ignores the user, so no edit permission is checked before the
        // parameters are applied.
        ErrorCollection errors = new ErrorCollection();
        MutableIssue issue = issueId == null ? null : Host.get(IssueManager.class).getIssueObject(issueId);
        if (issue == null) {
            errors.addErrorMessage("No issue with id " + issueId);
        } else {
            apply(issue, issueInputParameters, errors);
        }
        return new UpdateValidationResult(issue, errors);
    }

    public IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult) {
        ErrorCollection errors = new ErrorCollection();
        if (!updateValidationResult.isValid()) {
            errors.addErrorMessage("The update was not validated.");
            return new IssueResult(null, errors);
        }
        MutableIssue issue = updateValidationResult.getIssue();
        // Jira's two-argument update dispatches an issue-updated event and sends mail, while this
        // stub passes a null event option and false for mail.
        return new IssueResult((MutableIssue) Host.get(IssueManager.class).updateIssue(user, issue, null, false), errors);
    }

    /**
     * Sets the values of the parameters, under the field ids a form sends: the basic system fields
     * here, every other field ("id" and "id:key") through the field's own populateFromParams and
     * updateIssue.
     */
    private static void apply(MutableIssue issue, IssueInputParameters parameters, ErrorCollection errors) {
        Map<String, Map<String, String[]>> byField = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : parameters.getActionParameters().entrySet()) {
            String fieldId = entry.getKey();
            String value = entry.getValue() == null || entry.getValue().length == 0 ? null : entry.getValue()[0];
            switch (fieldId) {
                case "pid":
                    issue.setProjectId(value == null ? null : Long.valueOf(value));
                    break;
                case "issuetype":
                    issue.setIssueTypeId(value);
                    break;
                case "summary":
                    issue.setSummary(value);
                    break;
                case "description":
                    issue.setDescription(value);
                    break;
                case "environment":
                    issue.setEnvironment(value);
                    break;
                case "reporter":
                case "assignee":
                    ApplicationUser found = StringUtils.isBlank(value) ? null : Host.get(UserManager.class).getUserByName(value);
                    if (found == null && StringUtils.isNotBlank(value)) {
                        errors.addError(fieldId, "No user with name " + value + ".");
                    } else if ("reporter".equals(fieldId)) {
                        issue.setReporter(found);
                    } else {
                        issue.setAssignee(found);
                    }
                    break;
                case "priority":
                    issue.setPriorityObject(value == null ? null : Host.get(ConstantsManager.class).getPriorityObject(value));
                    break;
                default:
                    String id = fieldId.contains(":") ? fieldId.substring(0, fieldId.indexOf(':')) : fieldId;
                    byField.computeIfAbsent(id, key -> new LinkedHashMap<>()).put(fieldId, entry.getValue());
            }
        }
        for (Map.Entry<String, Map<String, String[]>> field : byField.entrySet()) {
            OrderableField<?> orderableField = Host.get(FieldManager.class).getOrderableField(field.getKey());
            if (orderableField == null) {
                errors.addError(field.getKey(), "No field with id " + field.getKey() + ".");
                continue;
            }
            Map<String, Object> fieldValuesHolder = new HashMap<>();
            try {
                orderableField.populateFromParams(fieldValuesHolder, field.getValue());
                orderableField.updateIssue(null, issue, fieldValuesHolder);
            } catch (UnsupportedOperationException e) {
                errors.addError(field.getKey(), e.getMessage());
            }
        }
    }
}
