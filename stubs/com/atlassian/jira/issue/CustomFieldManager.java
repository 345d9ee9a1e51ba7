/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldManager {

    private final Map<String, CustomField> customFields = new LinkedHashMap<>();

    /** Registers a custom field under its id (for the host or a test; the plug-in does not call it). */
    public void addCustomField(CustomField customField) {
        customFields.put(customField.getId(), customField);
    }

    public CustomField getCustomFieldObject(String id) {
        return customFields.get(id);
    }

    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        List<CustomField> found = new ArrayList<>();
        for (CustomField customField : customFields.values()) {
            if (customField.getName() != null && customField.getName().equals(name)) {
                found.add(customField);
            }
        }
        return found;
    }

    /** Every custom field; a new list each call. */
    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields.values());
    }

    /** Every custom field, as the stand-in has no field contexts; a new list each call. */
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return new ArrayList<>(customFields.values());
    }
}
