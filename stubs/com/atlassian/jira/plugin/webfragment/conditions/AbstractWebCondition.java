/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

/** Decides whether a web fragment is shown to a user. */
public abstract class AbstractWebCondition {

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
