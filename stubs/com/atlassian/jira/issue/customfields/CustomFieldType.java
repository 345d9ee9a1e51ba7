/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields;

/** T is the type of a field's value, S the type of one of its single values. */
public interface CustomFieldType<T, S> {

    String getKey();

    String getName();

    String getStringFromSingularObject(S singularObject);

    /** The single value that the string stands for; null if there is none. */
    S getSingularObjectFromString(String string);
}
