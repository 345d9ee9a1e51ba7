/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.fields.OrderableField;

/** How a field is laid out for an issue. */
public class FieldLayoutItem {

    private final OrderableField<?> orderableField;
    private boolean required;

    public FieldLayoutItem(OrderableField<?> orderableField) {
        this.orderableField = orderableField;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }
}
