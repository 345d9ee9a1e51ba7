/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the issue types, priorities, resolutions and statuses of the host in memory, by id. */
public class ConstantsManager {

    private final Map<String, IssueType> issueTypes = new LinkedHashMap<>();
    private final Map<String, Priority> priorities = new LinkedHashMap<>();
    private final Map<String, Resolution> resolutions = new LinkedHashMap<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();

    /** Stand-in: how a test or the host adds an issue type, priority, resolution or status. */
    public synchronized void addConstant(IssueConstant constant) {
        if (constant instanceof IssueType) {
            issueTypes.put(constant.getId(), (IssueType) constant);
        } else if (constant instanceof Priority) {
            priorities.put(constant.getId(), (Priority) constant);
        } else if (constant instanceof Resolution) {
            resolutions.put(constant.getId(), (Resolution) constant);
        } else if (constant instanceof Status) {
            statuses.put(constant.getId(), (Status) constant);
        } else {
            throw new IllegalArgumentException("not an issue constant the host knows: " + constant);
        }
    }

    public synchronized Collection<IssueType> getAllIssueTypeObjects() {
        return new ArrayList<>(issueTypes.values());
    }

    public synchronized Collection<IssueType> getRegularIssueTypeObjects() {
        List<IssueType> regular = new ArrayList<>();
        for (IssueType issueType : issueTypes.values()) {
            if (!issueType.isSubTask()) {
                regular.add(issueType);
            }
        }
        return regular;
    }

    public synchronized Collection<IssueType> getSubTaskIssueTypeObjects() {
        List<IssueType> subTaskTypes = new ArrayList<>();
        for (IssueType issueType : issueTypes.values()) {
            if (issueType.isSubTask()) {
                subTaskTypes.add(issueType);
            }
        }
        return subTaskTypes;
    }

    public synchronized IssueType getIssueType(String id) {
        return id == null ? null : issueTypes.get(id);
    }

    public synchronized Collection<Priority> getPriorities() {
        return new ArrayList<>(priorities.values());
    }

    public synchronized Priority getPriorityObject(String id) {
        return id == null ? null : priorities.get(id);
    }

    public synchronized Collection<Resolution> getResolutions() {
        return new ArrayList<>(resolutions.values());
    }

    public synchronized Resolution getResolution(String id) {
        return id == null ? null : resolutions.get(id);
    }

    public synchronized Collection<Status> getStatuses() {
        return new ArrayList<>(statuses.values());
    }

    public synchronized Status getStatus(String id) {
        return id == null ? null : statuses.get(id);
    }

    /** Names are matched without regard to case. */
    public synchronized Status getStatusByName(String name) {
        // Jira's getStatusByName compares names exactly and offers a separate
        // getStatusByNameIgnoreCase, whereas this stub ignores case here.
        for (Status status : statuses.values()) {
            if (status.getName() != null && status.getName().equalsIgnoreCase(name)) {
                return status;
            }
        }
        return null;
    }
}
