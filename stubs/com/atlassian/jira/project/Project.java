/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

public class Project {

    private final Long id;
    private final String key;
    private final String name;
    private String description;
    private ApplicationUser projectLead;

    public Project(Long id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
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

    /**
     * Nothing here sets the lead, so this stub always returns null, unlike Jira.
     */
    public ApplicationUser getProjectLead() {
        return projectLead;
    }

}
