/*
 * Stand-in for the host (OfBiz entity engine): only what the plug-in calls. Not the real API.
 * A database row: its fields by name.
 */
package org.ofbiz.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericEntity {

    private final Map<String, Object> fields;

    public GenericEntity(Map<String, Object> fields) {
        this.fields = new LinkedHashMap<>(fields);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public boolean containsKey(String name) {
        return fields.containsKey(name);
    }

    /** The field as text: null stays null, anything else is given by its toString(). */
    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    /** The field as a Long: numbers are converted, text is parsed. */
    public Long getLong(String name) {
        Object value = fields.get(name);
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }
}
