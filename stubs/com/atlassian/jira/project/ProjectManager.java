/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the host projects in memory, by id. */
public class ProjectManager {

    private final Map<Long, Project> projectsById = new LinkedHashMap<>();

    /** Stand-in: how a test or the host adds a project. */
    public synchronized void addProject(Project project) {
        projectsById.put(project.getId(), project);
    }

    public synchronized Project getProjectObj(Long id) {
        return id == null ? null : projectsById.get(id);
    }

    public synchronized Project getProjectObjByKey(String key) {
        for (Project project : projectsById.values()) {
            if (project.getKey() != null && project.getKey().equals(key)) {
                return project;
            }
        }
        return null;
    }

    public synchronized Project getProjectObjByKeyIgnoreCase(String key) {
        for (Project project : projectsById.values()) {
            if (project.getKey() != null && project.getKey().equalsIgnoreCase(key)) {
                return project;
            }
        }
        return null;
    }

    /** Names are matched without regard to case. */
    public synchronized Project getProjectObjByName(String name) {
        for (Project project : projectsById.values()) {
            if (project.getName() != null && project.getName().equalsIgnoreCase(name)) {
                return project;
            }
        }
        return null;
    }

    public synchronized List<Project> getProjectObjects() {
        return new ArrayList<>(projectsById.values());
    }
}
