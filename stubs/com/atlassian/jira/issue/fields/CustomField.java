/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Host;

/**
 * Jira declares CustomField as an interface, which CustomFieldImpl implements; this stub is a
 * concrete class that holds its own id, name and type.
 */
public class CustomField implements OrderableField<Object> {

    private final String id;
    private final String name;
    private final CustomFieldType<?, ?> customFieldType;
    /** The stand-in host gives a custom field one configuration, for every project and issue type. */
    private final FieldConfig relevantConfig = new FieldConfig();

    /** id is "customfield_N". */
    public CustomField(String id, String name, CustomFieldType<?, ?> customFieldType) {
        this.id = id;
        this.name = name;
        this.customFieldType = customFieldType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNameKey() {
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return name.compareTo(((Field) o).getName());
    }

    public CustomFieldType<?, ?> getCustomFieldType() {
        return customFieldType;
    }

    public FieldConfig getRelevantConfig(Issue issue) {
        return relevantConfig;
    }

    public FieldConfig getRelevantConfig(IssueContext issueContext) {
        return relevantConfig;
    }

    /** The root options of the given configuration; null without a configuration. */
    public Options getOptions(String key, FieldConfig config, IssueContext issueContext) {
        return config != null ? Host.get(OptionsManager.class).getOptions(config) : null;
    }

    /** In JQL a custom field is named by its name. */
    public ClauseNames getClauseNames() {
        // Jira's JQL also names a custom field by the form cf[N]; this stub gives only the field's
        // name as its clause name.
        return new ClauseNames(name);
    }

    /** The stand-in host configures no default values. */
    @Override
    public Object getDefaultValue(Issue issue) {
        return null;
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
        Object defaultValue = getDefaultValue(issue);
        if (defaultValue != null) {
            fieldValuesHolder.put(id, toStringParams(defaultValue));
        }
    }

    /** The holder gets the issue's value as CustomFieldParams of strings (option ids, user keys, ...). */
    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        fieldValuesHolder.put(id, toStringParams(issue.getCustomFieldValue(this)));
    }

    private CustomFieldParams toStringParams(Object value) {
        CustomFieldParams params = value != null ? new CustomFieldParamsImpl(this, value) : new CustomFieldParamsImpl(this);
        params.transformObjectsToStrings();
        return params;
    }

    /** The parameter "id" goes under the null key, "id:key" under key. */
    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> parameters) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            String parameter = entry.getKey();
            if (parameter == null || entry.getValue() == null) {
                continue;
            }
            if (parameter.equals(id)) {
                values.put(null, Arrays.asList(entry.getValue()));
            } else if (parameter.startsWith(id + ":")) {
                values.put(parameter.substring(id.length() + 1), Arrays.asList(entry.getValue()));
            }
        }
        fieldValuesHolder.put(id, new CustomFieldParamsImpl(this, values));
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValueHolder) {
        Object held = fieldValueHolder.get(id);
        issue.setCustomFieldValue(this, held instanceof CustomFieldParams ? valueOf((CustomFieldParams) held) : held);
    }

    /**
     * Turns params into the value type of the field: an option map for a cascading select, a
     * collection for a multiple type, else the single value under the null key.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object valueOf(CustomFieldParams params) {
        if (customFieldType instanceof CascadingSelectCFType) {
            Map<String, Object> options = new HashMap<>();
            for (String key : Arrays.asList(CascadingSelectCFType.PARENT_KEY, CascadingSelectCFType.CHILD_KEY)) {
                Object option = first(params.getValuesForKey(key));
                if (option != null) {
                    options.put(key, option);
                }
            }
            return options.isEmpty() ? null : options;
        }
        List<Object> values = new ArrayList<>();
        Collection<Object> held = params.getValuesForKey(null);
        if (held != null) {
            for (Object value : held) {
                Object converted = value instanceof String
                        ? ((CustomFieldType) customFieldType).getSingularObjectFromString((String) value) : value;
                if (converted != null) {
                    values.add(converted);
                }
            }
        }
        if (customFieldType instanceof MultipleCustomFieldType) {
            return values.isEmpty() ? null : values;
        }
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object first(Collection<Object> values) {
        if (values == null) {
            return null;
        }
        Iterator<Object> iterator = values.iterator();
        Object value = iterator.hasNext() ? iterator.next() : null;
        return value instanceof String
                ? ((CustomFieldType) customFieldType).getSingularObjectFromString((String) value) : value;
    }

    /** Stores the new value on the in-memory issue and records the change in the holder. */
    @Override
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder) {
        // Jira's field has its type write the value to the database; this stub only sets it on a
        // MutableIssue, so an issue of another kind is left unchanged.
        if (issue instanceof MutableIssue) {
            ((MutableIssue) issue).setCustomFieldValue(this, modifiedValue.getNewValue());
        }
        if (issueChangeHolder != null) {
            issueChangeHolder.getChangeItems().add(new ChangeItemBean("custom", name, null, String.valueOf(modifiedValue.getOldValue()),
                    null, String.valueOf(modifiedValue.getNewValue())));
        }
    }
}
