/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public class ApplicationUsers {

    /** The user as the user directory knows it, by user name; null for null. */
    public static User toDirectoryUser(ApplicationUser user) {
        return user == null ? null : new User(user.getUsername());
    }
}
