/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 * The portals are kept in memory by the id of their project.
 */
package com.atlassian.servicedesk.api.portal;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalService {

    private final Map<Long, Portal> portalsByProjectId = new ConcurrentHashMap<>();

    public void addPortal(Portal portal) {
        portalsByProjectId.put(portal.getProjectId(), portal);
    }

    /** The project's portal, or null; every user may see it. */
    public Portal getPortalForProject(ApplicationUser user, Project project) {
        Long projectId = project.getId();
        return projectId == null ? null : portalsByProjectId.get(projectId);
    }
}
