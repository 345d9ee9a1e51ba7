/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.Map;

/** A calculated time field (such as the aggregated estimate); its value can only be read. */
public abstract class AbstractDurationSystemField implements OrderableField<Object> {

    private final String id;
    private final String name;

    protected AbstractDurationSystemField(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The duration in seconds that this field shows for the issue, or null. */
    protected abstract Long getDuration(Issue issue);

    /** The standard data is the duration in seconds. */
    public FieldJsonRepresentation getJsonFromIssue(Issue issue, boolean renderedVersionRequested,
            FieldLayoutItem fieldLayoutItem) {
        return new FieldJsonRepresentation(new JsonData(getDuration(issue)));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return name.compareTo(((Field) o).getName());
    }

    @Override
    public Object getDefaultValue(Issue issue) {
        return null;
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
    }

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        fieldValuesHolder.put(id, getDuration(issue));
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> parameters) {
        throw new UnsupportedOperationException("the calculated field " + id + " cannot be set");
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValueHolder) {
        throw new UnsupportedOperationException("the calculated field " + id + " cannot be set");
    }

    @Override
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder) {
    }
}
