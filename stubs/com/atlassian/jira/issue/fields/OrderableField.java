/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.Map;

public interface OrderableField<V> extends Field {

    V getDefaultValue(Issue issue);

    /** Puts the field's default value for the issue into the holder, under the field id. */
    void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue);

    /** Puts the issue's value of this field into the holder, under the field id. */
    void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue);

    /** Reads the request parameters "id" and "id:key" into the holder, under the field id. */
    void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> parameters);

    /** Sets the value found in the holder on the issue. */
    void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValueHolder);

    /** Stores a value that was changed on the issue. */
    void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder);
}
