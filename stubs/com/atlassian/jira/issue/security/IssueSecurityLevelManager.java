/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.security;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueSecurityLevelManager {

    private final Map<Long, IssueSecurityLevel> levels = new LinkedHashMap<>();

    /** Registers a level under its id (for the host or a test; the plug-in does not call it). */
    public void addSecurityLevel(IssueSecurityLevel level) {
        levels.put(level.getId(), level);
    }

    public IssueSecurityLevel getSecurityLevel(Long id) {
        return levels.get(id);
    }

    public Collection<IssueSecurityLevel> getAllIssueSecurityLevels() {
        return new ArrayList<>(levels.values());
    }

    /** The levels of every scheme that have the name. */
    public Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name) {
        List<IssueSecurityLevel> found = new ArrayList<>();
        for (IssueSecurityLevel level : levels.values()) {
            if (level.getName().equals(name)) {
                found.add(level);
            }
        }
        return found;
    }
}
