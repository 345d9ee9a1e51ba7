/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public class JiraServiceContextImpl implements JiraServiceContext {

    private final ApplicationUser loggedInUser;
    private final ErrorCollection errorCollection = new ErrorCollection();

    public JiraServiceContextImpl(ApplicationUser loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    public ApplicationUser getLoggedInUser() {
        return loggedInUser;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
