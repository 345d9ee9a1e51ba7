/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

/** The user the current request acts as; null when anonymous. */
public class JiraAuthenticationContext {

    private volatile ApplicationUser loggedInUser;

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    public void setLoggedInUser(ApplicationUser user) {
        this.loggedInUser = user;
    }
}
