/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

/** How a field is laid out for an issue. */
public class FieldLayoutItem {

    private final OrderableField<?> orderableField;

    public FieldLayoutItem(OrderableField<?> orderableField) {
        this.orderableField = orderableField;
    }
}
