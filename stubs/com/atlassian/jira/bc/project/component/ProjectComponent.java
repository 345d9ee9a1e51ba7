/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import standin.Host;

public class ProjectComponent {

    private final Long id;
    private final Long projectId;
    private final String name;
    private String description;
    private String lead;
    private long assigneeType;

    public ProjectComponent(Long id, Long projectId, String name) {
        this.id = id;
        this.projectId = projectId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The user key of the component lead, or null. */
    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    /** The lead as a user of the host, or null when there is none or it is unknown. */
    public ApplicationUser getComponentLead() {
        return lead == null ? null : Host.get(UserManager.class).getUserByKey(lead);
    }

    public long getAssigneeType() {
        return assigneeType;
    }

    public void setAssigneeType(long assigneeType) {
        this.assigneeType = assigneeType;
    }
}
