/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps in memory which user holds which project permission in which project. */
public class PermissionManager {

    private final Set<String> grants = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Stand-in: how a test or the host grants a user a permission in a project. */
    public void grant(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        grants.add(grant(permission, project.getId(), user));
    }

    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        return project != null && user != null && grants.contains(grant(permission, project.getId(), user));
    }

    /** A permission on an issue is the permission in the issue's project. */
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && user != null && grants.contains(grant(permission, issue.getProjectId(), user));
    }

    private static String grant(ProjectPermissionKey permission, Long projectId, ApplicationUser user) {
        return permission.permissionKey() + "|" + projectId + "|" + user.getKey();
    }
}
