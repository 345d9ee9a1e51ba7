/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.context;

/** A project and an issue type, for which a configuration applies. */
public interface IssueContext {
}
