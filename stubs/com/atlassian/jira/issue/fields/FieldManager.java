/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import standin.Host;
import standin.SystemField;

/**
 * Knows the system fields itself; custom fields ("customfield_N") come from the CustomFieldManager.
 */
public class FieldManager {

    private static final String CUSTOM_FIELD_PREFIX = "customfield_";

    private final Map<String, Field> systemFields = new LinkedHashMap<>();

    /**
     * Only the system fields put here are known, so getField gives null for other Jira system
     * fields, such as Progress or Last Viewed, which the real host provides.
     */
    public FieldManager() {
        // fields that can be put on a screen
        systemFields.put("summary", new SummarySystemField());
        systemFields.put("description", new DescriptionSystemField());
        systemFields.put("environment", new EnvironmentSystemField());
        orderable("project", "Project");
        orderable("issuetype", "Issue Type");
        orderable("priority", "Priority");
        systemFields.put("assignee", new AssigneeSystemField());
        systemFields.put("reporter", new ReporterSystemField());
        systemFields.put("duedate", new DueDateSystemField());
        orderable("components", "Component/s");
        orderable("versions", "Affects Version/s");
        orderable("fixVersions", "Fix Version/s");
        orderable("labels", "Labels");
        orderable("security", "Security Level");
        orderable("resolution", "Resolution");
        orderable("comment", "Comment");
        orderable("attachment", "Attachment");
        orderable("issuelinks", "Linked Issues");
        orderable("timetracking", "Time Tracking");
        orderable("worklog", "Log Work");
        // fields that can only be shown
        shown("issuekey", "Key");
        shown("status", "Status");
        shown("created", "Created");
        shown("updated", "Updated");
        shown("resolutiondate", "Resolved");
        shown("creator", "Creator");
        shown("timeoriginalestimate", "Original Estimate");
        shown("timeestimate", "Remaining Estimate");
        shown("timespent", "Time Spent");
        shown("workratio", "Work Ratio");
        shown("votes", "Votes");
        shown("watches", "Watchers");
        shown("subtasks", "Sub-Tasks");
        aggregate("aggregatetimeoriginalestimate", "Σ Original Estimate", Issue::getOriginalEstimate);
        aggregate("aggregatetimeestimate", "Σ Remaining Estimate", Issue::getEstimate);
        aggregate("aggregatetimespent", "Σ Time Spent", Issue::getTimeSpent);
    }

    private void orderable(String id, String name) {
        systemFields.put(id, new SystemField(id, name));
    }

    private void shown(String id, String name) {
        systemFields.put(id, new ShownField(id, name));
    }

    /** A duration summed over the issue and its sub-tasks. */
    private void aggregate(String id, String name, Function<Issue, Long> duration) {
        systemFields.put(id, new AbstractDurationSystemField(id, name) {
            @Override
            protected Long getDuration(Issue issue) {
                Long total = duration.apply(issue);
                for (Issue subTask : issue.getSubTaskObjects()) {
                    Long value = duration.apply(subTask);
                    if (value != null) {
                        total = total != null ? total + value : value;
                    }
                }
                return total;
            }
        });
    }

    /** A system field or a custom field by its id; null if there is none. */
    public Field getField(String id) {
        if (isCustomFieldId(id)) {
            return Host.get(CustomFieldManager.class).getCustomFieldObject(id);
        }
        return systemFields.get(id);
    }

    public boolean isCustomField(Field field) {
        return field instanceof CustomField;
    }

    public boolean isCustomFieldId(String id) {
        return id != null && id.startsWith(CUSTOM_FIELD_PREFIX);
    }

    public boolean isOrderableField(String id) {
        return getField(id) instanceof OrderableField;
    }

    public boolean isOrderableField(Field field) {
        return field instanceof OrderableField;
    }

    /** The field if it can be put on a screen, else null. */
    public OrderableField<?> getOrderableField(String id) {
        Field field = getField(id);
        return field instanceof OrderableField ? (OrderableField<?>) field : null;
    }

    /** Every system field and every custom field. */
    public Set<Field> getAllSearchableFields() {
        Set<Field> fields = new LinkedHashSet<>(systemFields.values());
        fields.addAll(Host.get(CustomFieldManager.class).getCustomFieldObjects());
        return fields;
    }

    /** A system field that can be shown but not put on a screen. */
    private static final class ShownField implements Field {

        private final String id;
        private final String name;

        ShownField(String id, String name) {
            this.id = id;
            this.name = name;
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
    }
}
