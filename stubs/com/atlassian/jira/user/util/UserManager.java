/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Host;

/** Keeps the host users in memory, by user key. */
public class UserManager {

    private final Map<String, ApplicationUser> usersByKey = new LinkedHashMap<>();

    /** Stand-in: how a test or the host adds a user. */
    public synchronized void addUser(ApplicationUser user) {
        usersByKey.put(user.getKey(), user);
    }

    public synchronized ApplicationUser getUserByKey(String userKey) {
        return userKey == null ? null : usersByKey.get(userKey);
    }

    /** User names are matched without regard to case, as the host does. */
    public synchronized ApplicationUser getUserByName(String userName) {
        if (userName == null) {
            return null;
        }
        for (ApplicationUser user : usersByKey.values()) {
            if (userName.equalsIgnoreCase(user.getUsername())) {
                return user;
            }
        }
        return null;
    }

    /** Never null for a non-null key: an unknown key gives a user that does not exist in the host. */
    public synchronized ApplicationUser getUserByKeyEvenWhenUnknown(String userKey) {
        if (userKey == null) {
            return null;
        }
        ApplicationUser user = usersByKey.get(userKey);
        return user != null ? user : new ApplicationUser(null, userKey, userKey, userKey, null);
    }

    public synchronized boolean isUserExisting(ApplicationUser user) {
        return user != null && usersByKey.containsKey(user.getKey());
    }

    public Group getGroup(String groupName) {
        return Host.get(CrowdService.class).getGroup(groupName);
    }
}
