/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomFieldParamsImpl implements CustomFieldParams {

    private final CustomField customField;
    private final Map<String, Collection<Object>> keysAndValues = new LinkedHashMap<>();

    public CustomFieldParamsImpl(CustomField customField) {
        this.customField = customField;
    }

    /**
     * A map value (such as a cascading select's options) gives one key per entry; any other value
     * goes under the null key. A collection gives several values for its key.
     */
    public CustomFieldParamsImpl(CustomField customField, Object value) {
        this(customField);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(entry.getKey() != null ? entry.getKey().toString() : null, entry.getValue());
            }
        } else {
            put(null, value);
        }
    }

    private void put(String key, Object value) {
        if (value == null) {
            return;
        }
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else {
            values.add(value);
        }
        keysAndValues.put(key, values);
    }

    @Override
    public Set<String> getAllKeys() {
        return keysAndValues.keySet();
    }

    @Override
    public Collection<Object> getValuesForKey(String key) {
        return keysAndValues.get(key);
    }

    @Override
    public Map<String, Collection<Object>> getKeysAndValues() {
        return keysAndValues;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void transformObjectsToStrings() {
        CustomFieldType type = customField.getCustomFieldType();
        for (Map.Entry<String, Collection<Object>> entry : keysAndValues.entrySet()) {
            List<Object> strings = new ArrayList<>();
            for (Object value : entry.getValue()) {
                strings.add(value instanceof String || value == null ? value : type.getStringFromSingularObject(value));
            }
            entry.setValue(strings);
        }
    }
}
