/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.project.Project;

public class ProjectCFType implements CustomFieldType<Project, Project> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:project";
    }

    @Override
    public String getName() {
        return "Project Picker (single project)";
    }

    /** A project is written as its id. */
    @Override
    public String getStringFromSingularObject(Project singularObject) {
        return singularObject != null ? String.valueOf(singularObject.getId()) : null;
    }

    @Override
    public Project getSingularObjectFromString(String string) {
        try {
            return string != null ? ComponentAccessor.getProjectManager().getProjectObj(Long.valueOf(string.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
