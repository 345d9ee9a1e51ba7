/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/** Holds the issue's data; a setter of a field also records the change in the modified fields by field id. */
public class MutableIssue implements Issue {

    private Long id;
    private String key;
    private Long number;
    private Long projectId;
    private String issueTypeId;
    private Status status;
    private Priority priority;
    private String resolutionId;
    private Resolution resolution;
    private String summary;
    private String description;
    private String environment;
    private String assigneeId;
    private ApplicationUser assignee;
    private ApplicationUser reporter;
    private ApplicationUser creator;
    private Timestamp created;
    private Timestamp updated;
    private Timestamp dueDate;
    private Timestamp resolutionDate;
    private Long originalEstimate;
    private Long estimate;
    private Long timeSpent;
    private Long votes = 0L;
    private Long watches = 0L;
    private Long workflowId;
    private Long securityLevelId;
    private GenericValue securityLevel;
    private GenericValue genericValue;
    private Long parentId;
    private Collection<ProjectComponent> components = new ArrayList<>();
    private Collection<Version> fixVersions = new ArrayList<>();
    private Collection<Version> affectedVersions = new ArrayList<>();
    private Set<Label> labels = new LinkedHashSet<>();
    private final Map<CustomField, Object> customFieldValues = new LinkedHashMap<>();
    private final Map<String, ModifiedValue> modifiedFields = new LinkedHashMap<>();

    /**
     * In Jira, MutableIssue is an interface that code gets from the host's issue services, but
     * here it is a class that is built directly.
     */
    public MutableIssue() {
    }

    /** A copy of all the data of another issue, without its pending modifications. */
    MutableIssue(MutableIssue source) {
        id = source.id;
        key = source.key;
        number = source.number;
        projectId = source.projectId;
        issueTypeId = source.issueTypeId;
        status = source.status;
        priority = source.priority;
        resolutionId = source.resolutionId;
        resolution = source.resolution;
        summary = source.summary;
        description = source.description;
        environment = source.environment;
        assigneeId = source.assigneeId;
        assignee = source.assignee;
        reporter = source.reporter;
        creator = source.creator;
        created = source.created;
        updated = source.updated;
        dueDate = source.dueDate;
        resolutionDate = source.resolutionDate;
        originalEstimate = source.originalEstimate;
        estimate = source.estimate;
        timeSpent = source.timeSpent;
        votes = source.votes;
        watches = source.watches;
        workflowId = source.workflowId;
        securityLevelId = source.securityLevelId;
        securityLevel = source.securityLevel;
        genericValue = source.genericValue;
        parentId = source.parentId;
        components = new ArrayList<>(source.components);
        fixVersions = new ArrayList<>(source.fixVersions);
        affectedVersions = new ArrayList<>(source.affectedVersions);
        labels = new LinkedHashSet<>(source.labels);
        customFieldValues.putAll(source.customFieldValues);
    }

    private void modified(String fieldId, Object oldValue, Object newValue) {
        modifiedFields.put(fieldId, new ModifiedValue<>(oldValue, newValue));
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Long getNumber() {
        return number;
    }

    public void setNumber(Long number) {
        this.number = number;
    }

    @Override
    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        modified("project", this.projectId, projectId);
        this.projectId = projectId;
    }

    /** Looked up by the project id in the ProjectManager. */
    @Override
    public Project getProjectObject() {
        return projectId == null ? null : ComponentAccessor.getProjectManager().getProjectObj(projectId);
    }

    @Override
    public String getIssueTypeId() {
        return issueTypeId;
    }

    public void setIssueTypeId(String issueTypeId) {
        modified("issuetype", this.issueTypeId, issueTypeId);
        this.issueTypeId = issueTypeId;
    }

    /** Looked up by the issue type id in the ConstantsManager. */
    @Override
    public IssueType getIssueType() {
        return issueTypeId == null ? null : ComponentAccessor.getConstantsManager().getIssueType(issueTypeId);
    }

    @Override
    public String getStatusId() {
        return status == null ? null : status.getId();
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        modified("status", this.status, status);
        this.status = status;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        modified("priority", this.priority, priority);
        this.priority = priority;
    }

    public void setPriorityObject(Priority priority) {
        setPriority(priority);
    }

    /** The resolution set as an object, or else the one of the resolution id from the ConstantsManager. */
    @Override
    public Resolution getResolution() {
        if (resolution == null && resolutionId != null) {
            return ComponentAccessor.getConstantsManager().getResolution(resolutionId);
        }
        return resolution;
    }

    public void setResolutionObject(Resolution resolution) {
        modified("resolution", getResolution(), resolution);
        this.resolution = resolution;
        this.resolutionId = resolution == null ? null : resolution.getId();
    }

    public void setResolutionId(String resolutionId) {
        Resolution old = getResolution();
        this.resolution = null;
        this.resolutionId = resolutionId;
        modified("resolution", old, getResolution());
    }

    @Override
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        modified("summary", this.summary, summary);
        this.summary = summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        modified("description", this.description, description);
        this.description = description;
    }

    @Override
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        modified("environment", this.environment, environment);
        this.environment = environment;
    }

    /** The assignee set as a user, or else the user of the assignee key from the UserManager. */
    public ApplicationUser getAssignee() {
        if (assignee == null && assigneeId != null) {
            return ComponentAccessor.getUserManager().getUserByKey(assigneeId);
        }
        return assignee;
    }

    @Override
    public ApplicationUser getAssigneeUser() {
        return getAssignee();
    }

    public void setAssignee(ApplicationUser assignee) {
        modified("assignee", getAssignee(), assignee);
        this.assignee = assignee;
        this.assigneeId = assignee == null ? null : assignee.getKey();
    }

    /** Sets the assignee by user key. */
    public void setAssigneeId(String assigneeId) {
        ApplicationUser old = getAssignee();
        this.assignee = null;
        this.assigneeId = assigneeId;
        modified("assignee", old, getAssignee());
    }

    public ApplicationUser getReporter() {
        return reporter;
    }

    @Override
    public ApplicationUser getReporterUser() {
        return reporter;
    }

    public void setReporter(ApplicationUser reporter) {
        modified("reporter", this.reporter, reporter);
        this.reporter = reporter;
    }

    @Override
    public ApplicationUser getCreator() {
        return creator;
    }

    public void setCreator(ApplicationUser creator) {
        this.creator = creator;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    public void setCreated(Timestamp created) {
        this.created = created;
    }

    @Override
    public Timestamp getUpdated() {
        return updated;
    }

    public void setUpdated(Timestamp updated) {
        this.updated = updated;
    }

    @Override
    public Timestamp getDueDate() {
        return dueDate;
    }

    public void setDueDate(Timestamp dueDate) {
        modified("duedate", this.dueDate, dueDate);
        this.dueDate = dueDate;
    }

    @Override
    public Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public void setResolutionDate(Timestamp resolutionDate) {
        modified("resolutiondate", this.resolutionDate, resolutionDate);
        this.resolutionDate = resolutionDate;
    }

    @Override
    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public void setOriginalEstimate(Long originalEstimate) {
        modified("timeoriginalestimate", this.originalEstimate, originalEstimate);
        this.originalEstimate = originalEstimate;
    }

    @Override
    public Long getEstimate() {
        return estimate;
    }

    public void setEstimate(Long estimate) {
        modified("timeestimate", this.estimate, estimate);
        this.estimate = estimate;
    }

    @Override
    public Long getTimeSpent() {
        return timeSpent;
    }

    public void setTimeSpent(Long timeSpent) {
        modified("timespent", this.timeSpent, timeSpent);
        this.timeSpent = timeSpent;
    }

    @Override
    public Long getVotes() {
        return votes;
    }

    @Override
    public Long getWatches() {
        return watches;
    }

    public void setWatches(Long watches) {
        this.watches = watches;
    }

    @Override
    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public void setSecurityLevelId(Long securityLevelId) {
        modified("security", this.securityLevelId, securityLevelId);
        this.securityLevelId = securityLevelId;
    }

    /** The security level as an entity value, as the host's database hands it out; null if not set. */
    @Override
    public GenericValue getSecurityLevel() {
        return securityLevel;
    }

    /** The issue's database entity; null while the issue is not stored. */
    @Override
    public GenericValue getGenericValue() {
        // Nothing in this stub ever sets this entity, so this always returns null, unlike Jira,
        // where an issue loaded from the database carries its entity.
        return genericValue;
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return components;
    }

    public void setComponent(Collection<ProjectComponent> components) {
        modified("components", this.components, components);
        this.components = components == null ? new ArrayList<>() : new ArrayList<>(components);
    }

    @Override
    public Collection<Version> getFixVersions() {
        return fixVersions;
    }

    public void setFixVersions(Collection<Version> fixVersions) {
        modified("fixVersions", this.fixVersions, fixVersions);
        this.fixVersions = fixVersions == null ? new ArrayList<>() : new ArrayList<>(fixVersions);
    }

    @Override
    public Collection<Version> getAffectedVersions() {
        return affectedVersions;
    }

    public void setAffectedVersions(Collection<Version> affectedVersions) {
        modified("versions", this.affectedVersions, affectedVersions);
        this.affectedVersions = affectedVersions == null ? new ArrayList<>() : new ArrayList<>(affectedVersions);
    }

    @Override
    public Set<Label> getLabels() {
        return labels;
    }

    public void setLabels(Set<Label> labels) {
        modified("labels", this.labels, labels);
        this.labels = labels == null ? new LinkedHashSet<>() : new LinkedHashSet<>(labels);
    }

    /** The attachments that the AttachmentManager keeps for this issue. */
    @Override
    public Collection<Attachment> getAttachments() {
        return ComponentAccessor.getComponent(AttachmentManager.class).getAttachments(this);
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return customFieldValues.get(customField);
    }

    public void setCustomFieldValue(CustomField customField, Object value) {
        modified(customField.getId(), customFieldValues.get(customField), value);
        customFieldValues.put(customField, value);
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /** An issue is a sub-task when it has a parent. */
    @Override
    public boolean isSubTask() {
        return parentId != null;
    }

    @Override
    public Issue getParentObject() {
        return parentId == null ? null : ComponentAccessor.getIssueManager().getIssueObject(parentId);
    }

    /** The stored issues whose parent is this issue. */
    @Override
    public Collection<Issue> getSubTaskObjects() {
        return ComponentAccessor.getIssueManager().getSubTaskObjects(id);
    }

    /** The fields changed since the last store, by field id; the map can be changed. */
    public Map<String, ModifiedValue> getModifiedFields() {
        return modifiedFields;
    }

    public void resetModifiedFields() {
        modifiedFields.clear();
    }
}
