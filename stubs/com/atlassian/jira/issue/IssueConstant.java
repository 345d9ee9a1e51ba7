/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

public interface IssueConstant {

    String getId();

    String getName();

    Long getSequence();
}
