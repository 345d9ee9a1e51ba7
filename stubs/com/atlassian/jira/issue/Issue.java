/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

public interface Issue {

    Long getId();

    String getKey();

    Long getNumber();

    Long getProjectId();

    Project getProjectObject();

    String getIssueTypeId();

    IssueType getIssueType();

    String getStatusId();

    Status getStatus();

    Priority getPriority();

    Resolution getResolution();

    String getSummary();

    String getDescription();

    String getEnvironment();

    ApplicationUser getAssigneeUser();

    ApplicationUser getReporterUser();

    ApplicationUser getCreator();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Long getOriginalEstimate();

    Long getEstimate();

    Long getTimeSpent();

    Long getVotes();

    Long getWatches();

    Long getWorkflowId();

    GenericValue getSecurityLevel();

    GenericValue getGenericValue();

    Collection<ProjectComponent> getComponents();

    Collection<Version> getFixVersions();

    Collection<Version> getAffectedVersions();

    Set<Label> getLabels();

    Collection<Attachment> getAttachments();

    Object getCustomFieldValue(CustomField customField);

    boolean isSubTask();

    Issue getParentObject();

    Collection<Issue> getSubTaskObjects();
}
