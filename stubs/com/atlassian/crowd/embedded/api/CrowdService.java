/*
 * Stand-in for the host (Crowd): only what the plug-in calls. Not the real API.
 * Groups and their members (by user name) are kept in memory.
 */
package com.atlassian.crowd.embedded.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CrowdService {

    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    public synchronized Group getGroup(String name) {
        return groups.get(name);
    }

    public synchronized boolean isUserMemberOfGroup(User user, Group group) {
        Set<String> names = members.get(group.getName());
        return names != null && names.contains(user.getName());
    }

    /** Every group, for the host's GroupManager. */
    public synchronized List<Group> getGroups() {
        return new ArrayList<>(groups.values());
    }

    public synchronized Group addGroup(Group group) {
        groups.put(group.getName(), group);
        members.computeIfAbsent(group.getName(), name -> new LinkedHashSet<>());
        return group;
    }

    public synchronized void addUserToGroup(User user, Group group) {
        if (!groups.containsKey(group.getName())) {
            addGroup(group);
        }
        members.get(group.getName()).add(user.getName());
    }
}
