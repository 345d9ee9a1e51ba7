/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * The groups and their members are Crowd's.
 */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import standin.Host;

public class GroupManager {

    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        Group group = Host.get(CrowdService.class).getGroup(groupName);
        return user != null && group != null && Host.get(CrowdService.class).isUserMemberOfGroup(new User(user.getName()), group);
    }

    public Collection<Group> getAllGroups() {
        return Host.get(CrowdService.class).getGroups();
    }
}
