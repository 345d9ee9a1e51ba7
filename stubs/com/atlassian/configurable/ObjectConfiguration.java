/*
 * Stand-in for the host (Jira configurable objects): only what the plug-in calls. Not the real API.
 * The settings form of a configurable object (a Jira service): its fields in the order of its XML
 * file, each with a name, a type and a description.
 */
package com.atlassian.configurable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectConfiguration {

    private final String id;
    private final String description;
    private final Map<String, String[]> fields = new LinkedHashMap<>();

    public ObjectConfiguration(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public void addField(String key, String name, String type, String description) {
        fields.put(key, new String[] {name, type, description});
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String[] getFieldKeys() {
        return fields.keySet().toArray(new String[0]);
    }

    public String getType(String key) {
        return fields.containsKey(key) ? fields.get(key)[1] : null;
    }

}
