/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps every value in the action parameters, under the field ids a create or edit form sends. */
public class IssueInputParametersImpl implements IssueInputParameters {

    private final Map<String, String[]> actionParameters = new LinkedHashMap<>();
    private List<String> providedFields;
    private boolean skipScreenCheck;

    public IssueInputParametersImpl() {
    }

    private String get(String fieldId) {
        String[] values = actionParameters.get(fieldId);
        return values == null || values.length == 0 ? null : values[0];
    }

    private IssueInputParameters set(String fieldId, String value) {
        actionParameters.put(fieldId, new String[] {value});
        return this;
    }

    @Override
    public Long getProjectId() {
        String value = get("pid");
        return value == null ? null : Long.valueOf(value);
    }

    @Override
    public IssueInputParameters setProjectId(Long projectId) {
        return set("pid", projectId == null ? null : projectId.toString());
    }

    @Override
    public String getIssueTypeId() {
        return get("issuetype");
    }

    @Override
    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return set("issuetype", issueTypeId);
    }

    @Override
    public String getSummary() {
        return get("summary");
    }

    @Override
    public IssueInputParameters setSummary(String summary) {
        return set("summary", summary);
    }

    @Override
    public IssueInputParameters setReporterId(String reporterId) {
        return set("reporter", reporterId);
    }

    @Override
    public IssueInputParameters setAssigneeId(String assigneeId) {
        return set("assignee", assigneeId);
    }

    @Override
    public String getOriginalEstimateAsDurationString() {
        return get("timetracking_originalestimate");
    }

    @Override
    public IssueInputParameters setOriginalEstimate(String originalEstimate) {
        return set("timetracking_originalestimate", originalEstimate);
    }

    @Override
    public String getRemainingEstimateAsDurationString() {
        return get("timetracking_remainingestimate");
    }

    @Override
    public IssueInputParameters setRemainingEstimate(String remainingEstimate) {
        return set("timetracking_remainingestimate", remainingEstimate);
    }

    @Override
    public IssueInputParameters setOriginalAndRemainingEstimate(String originalEstimate, String remainingEstimate) {
        setOriginalEstimate(originalEstimate);
        return setRemainingEstimate(remainingEstimate);
    }

    @Override
    public Map<String, String[]> getActionParameters() {
        return actionParameters;
    }

    @Override
    public void setProvidedFields(Collection<String> providedFields) {
        // The list is stored but nothing in this stub reads it, while in Jira the provided fields
        // limit validation and update to the fields they name.
        this.providedFields = providedFields == null ? null : new ArrayList<>(providedFields);
    }

    @Override
    public void setSkipScreenCheck(boolean skipScreenCheck) {
        // The flag is kept but never read here, while in Jira it lets fields that are not on the
        // issue's screen be set.
        this.skipScreenCheck = skipScreenCheck;
    }
}
