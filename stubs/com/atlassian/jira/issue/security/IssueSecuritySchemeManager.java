/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.security;

import com.atlassian.jira.project.Project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueSecuritySchemeManager {

    private final Map<Project, Long> schemeIdsByProject = new LinkedHashMap<>();

    /** Makes the project use the issue security scheme; a null id takes its scheme away. */
    public void setSchemeForProject(Project project, Long schemeId) {
        if (schemeId == null) {
            schemeIdsByProject.remove(project);
        } else {
            schemeIdsByProject.put(project, schemeId);
        }
    }

    public List<Project> getProjectsUsingScheme(Long schemeId) {
        List<Project> found = new ArrayList<>();
        for (Map.Entry<Project, Long> entry : schemeIdsByProject.entrySet()) {
            if (entry.getValue().equals(schemeId)) {
                found.add(entry.getKey());
            }
        }
        return found;
    }
}
