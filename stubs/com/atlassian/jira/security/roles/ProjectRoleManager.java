/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * The project roles and, per project, the users who play each role, kept in memory.
 */
package com.atlassian.jira.security.roles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ProjectRoleManager {

    private final Map<String, ProjectRole> roles = new LinkedHashMap<>();
    private final Map<String, Set<String>> actors = new LinkedHashMap<>();

    public synchronized Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(roles.values());
    }

    public synchronized ProjectRole getProjectRole(String name) {
        return roles.get(name);
    }

    public synchronized boolean isUserInProjectRole(ApplicationUser user, ProjectRole role, Project project) {
        Set<String> users = actors.get(role.getName() + "/" + project.getId());
        return user != null && users != null && users.contains(user.getKey());
    }

    /** Stand-in: how a test or the host gives a user a role in a project. */
    public synchronized void addActor(ProjectRole role, Project project, ApplicationUser user) {
        roles.putIfAbsent(role.getName(), role);
        actors.computeIfAbsent(role.getName() + "/" + project.getId(), key -> new HashSet<>()).add(user.getKey());
    }
}
