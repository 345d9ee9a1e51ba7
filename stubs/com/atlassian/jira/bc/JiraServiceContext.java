/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;

/** What a service call is made for; the service reports its errors into the error collection. */
public interface JiraServiceContext {

    ErrorCollection getErrorCollection();
}
