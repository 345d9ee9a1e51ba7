/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldLayout {

    private final Map<String, FieldLayoutItem> items = new LinkedHashMap<>();

    /** The item of a field; every field has one, made on first use. */
    public FieldLayoutItem getFieldLayoutItem(OrderableField<?> orderableField) {
        return items.computeIfAbsent(orderableField.getId(), id -> new FieldLayoutItem(orderableField));
    }
}
