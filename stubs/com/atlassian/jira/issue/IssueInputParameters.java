/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import java.util.Collection;
import java.util.Map;

public interface IssueInputParameters {

    Long getProjectId();

    IssueInputParameters setProjectId(Long projectId);

    String getIssueTypeId();

    IssueInputParameters setIssueTypeId(String issueTypeId);

    String getSummary();

    IssueInputParameters setSummary(String summary);

    IssueInputParameters setReporterId(String reporterId);

    IssueInputParameters setAssigneeId(String assigneeId);

    String getOriginalEstimateAsDurationString();

    IssueInputParameters setOriginalEstimate(String originalEstimate);

    String getRemainingEstimateAsDurationString();

    IssueInputParameters setRemainingEstimate(String remainingEstimate);

    IssueInputParameters setOriginalAndRemainingEstimate(String originalEstimate, String remainingEstimate);

    /** The raw field values by field id, as a form would send them; the map can be changed. */
    Map<String, String[]> getActionParameters();

    void setProvidedFields(Collection<String> providedFields);

    void setSkipScreenCheck(boolean skipScreenCheck);
}
