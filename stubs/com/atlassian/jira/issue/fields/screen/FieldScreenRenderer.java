/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreenRenderer {

    private final List<FieldScreenRenderLayoutItem> items;

    public FieldScreenRenderer(List<FieldScreenRenderLayoutItem> items) {
        this.items = new ArrayList<>(items);
    }

    public List<FieldScreenRenderLayoutItem> getAllScreenRenderItems() {
        return items;
    }
}
