/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** Reads the priorities that ConstantsManager keeps; the default priority is kept here. */
public class PriorityManager {

    private volatile Priority defaultPriority;

    public List<Priority> getPriorities() {
        return new ArrayList<>(Host.get(ConstantsManager.class).getPriorities());
    }

    public Priority getPriority(String id) {
        return Host.get(ConstantsManager.class).getPriorityObject(id);
    }

    /** Null until one is set. */
    public Priority getDefaultPriority() {
        return defaultPriority;
    }

}
