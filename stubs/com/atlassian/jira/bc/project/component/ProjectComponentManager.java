/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.bc.EntityNotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the components of all projects in memory, by id. */
public class ProjectComponentManager {

    private final Map<Long, ProjectComponent> componentsById = new LinkedHashMap<>();
    private long nextId = 10000;

    /** A blank name, a missing project or a name taken in the project throw IllegalArgumentException. */
    public synchronized ProjectComponent create(String name, String description, String lead, long assigneeType,
            Long projectId) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("A component needs a name.");
        }
        if (projectId == null) {
            throw new IllegalArgumentException("A component needs a project.");
        }
        if (findByComponentName(projectId, name) != null) {
            throw new IllegalArgumentException("Project " + projectId + " already has a component named '" + name + "'.");
        }
        ProjectComponent component = new ProjectComponent(nextId++, projectId, name);
        component.setDescription(description);
        component.setLead(lead);
        component.setAssigneeType(assigneeType);
        componentsById.put(component.getId(), component);
        return component;
    }

    public synchronized ProjectComponent find(Long id) throws EntityNotFoundException {
        ProjectComponent component = id == null ? null : componentsById.get(id);
        if (component == null) {
            throw new EntityNotFoundException("No component with id " + id);
        }
        return component;
    }

    /** Null when there is no such component. */
    public synchronized ProjectComponent getProjectComponent(Long id) {
        return id == null ? null : componentsById.get(id);
    }

    /** A new list, in the order the ids are given. */
    public synchronized List<ProjectComponent> getComponents(List<Long> ids) throws EntityNotFoundException {
        List<ProjectComponent> components = new ArrayList<>();
        for (Long id : ids) {
            components.add(find(id));
        }
        return components;
    }

    /** A new collection the caller may change. */
    public synchronized Collection<ProjectComponent> findAllForProject(Long projectId) {
        List<ProjectComponent> components = new ArrayList<>();
        for (ProjectComponent component : componentsById.values()) {
            if (component.getProjectId() != null && component.getProjectId().equals(projectId)) {
                components.add(component);
            }
        }
        return components;
    }

    /** Names are matched without regard to case within the project. */
    public synchronized ProjectComponent findByComponentName(Long projectId, String name) {
        for (ProjectComponent component : findAllForProject(projectId)) {
            if (component.getName() != null && component.getName().equalsIgnoreCase(name)) {
                return component;
            }
        }
        return null;
    }
}
