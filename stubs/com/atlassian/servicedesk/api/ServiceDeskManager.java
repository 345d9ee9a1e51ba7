/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 * The service desks are kept in memory by the id of their project.
 */
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceDeskManager {

    private final Map<Long, ServiceDesk> serviceDesksByProjectId = new ConcurrentHashMap<>();

    public void addServiceDesk(ServiceDesk serviceDesk) {
        serviceDesksByProjectId.put(serviceDesk.getProjectId(), serviceDesk);
    }

    /** The project's service desk, or null when the project is no service desk. */
    public ServiceDesk getServiceDeskForProject(Project project) {
        Long projectId = project.getId();
        return projectId == null ? null : serviceDesksByProjectId.get(projectId);
    }
}
