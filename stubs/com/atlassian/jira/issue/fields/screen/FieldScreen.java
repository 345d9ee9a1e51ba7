/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.screen;

import java.util.ArrayList;
import java.util.List;

public class FieldScreen {

    private final Long id;
    private final String name;
    private final List<String> fieldIds = new ArrayList<>();

    public FieldScreen(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Puts a field on the screen. */
    public void addField(String fieldId) {
        fieldIds.add(fieldId);
    }

    public List<String> getFieldIds() {
        return fieldIds;
    }

    public boolean containsField(String fieldId) {
        return fieldIds.contains(fieldId);
    }
}
