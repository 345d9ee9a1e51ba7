/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.OrderableField;

public class FieldScreenRenderLayoutItem {

    private final OrderableField<?> orderableField;

    public FieldScreenRenderLayoutItem(OrderableField<?> orderableField) {
        this.orderableField = orderableField;
    }

    public OrderableField<?> getOrderableField() {
        return orderableField;
    }
}
