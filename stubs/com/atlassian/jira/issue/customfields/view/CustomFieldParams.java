/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.view;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** The values of a custom field by key; the main values are under the null key. */
public interface CustomFieldParams {

    Set<String> getAllKeys();

    Collection<Object> getValuesForKey(String key);

    Map<String, Collection<Object>> getKeysAndValues();

    /** Replaces each value object by its string form, as the field type writes it. */
    void transformObjectsToStrings();
}
