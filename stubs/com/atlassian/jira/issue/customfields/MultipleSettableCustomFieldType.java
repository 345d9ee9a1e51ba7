/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields;

public interface MultipleSettableCustomFieldType<T, S> extends CustomFieldType<T, S> {
}
