/*
 * Stand-in for the host (Jira): the implementation the plug-in loads by name.
 */
package com.atlassian.jira.workflow;

public class WorkflowTransitionUtilImpl extends WorkflowTransitionUtil {
}
