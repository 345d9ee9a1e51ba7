/*
 * Stand-in for the host (Jira): a system field (summary, description, assignee, ...) that can be
 * put on a screen. Only what the plug-in calls. Not the real API.
 */
package standin;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.util.UserManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class SystemField implements OrderableField<Object> {

    private final String id;
    private final String name;

    public SystemField(String id, String name) {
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
        // Returns the display name itself, unlike Jira, where getNameKey gives the i18n key under
        // which the field's name is looked up.
        return name;
    }

    @Override
    public int compareTo(Object o) {
        return name.compareTo(((Field) o).getName());
    }

    /** The stand-in host configures no default values. */
    @Override
    public Object getDefaultValue(Issue issue) {
        return null;
    }

    @Override
    public void populateDefaults(Map<String, Object> fieldValuesHolder, Issue issue) {
    }

    /**
     * The value as a screen holds it: text, a user name, a constant's id, a date in the date
     * picker format, or the ids of components and versions and the names of labels. Fields the
     * stand-in's screens do not show hold nothing.
     */
    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        Object value = null;
        switch (id) {
            case "summary": value = issue.getSummary(); break;
            case "description": value = issue.getDescription(); break;
            case "environment": value = issue.getEnvironment(); break;
            case "assignee": value = issue.getAssigneeUser() != null ? issue.getAssigneeUser().getName() : null; break;
            case "reporter": value = issue.getReporterUser() != null ? issue.getReporterUser().getName() : null; break;
            case "priority": value = issue.getPriority() != null ? issue.getPriority().getId() : null; break;
            case "resolution": value = issue.getResolution() != null ? issue.getResolution().getId() : null; break;
            case "duedate": value = issue.getDueDate() != null ? datePicker().format(issue.getDueDate()) : null; break;
            case "components": value = ids(issue.getComponents(), ProjectComponent::getId); break;
            case "versions": value = ids(issue.getAffectedVersions(), Version::getId); break;
            case "fixVersions": value = ids(issue.getFixVersions(), Version::getId); break;
            case "labels": value = ids(issue.getLabels(), Label::getLabel); break;
            default:
        }
        fieldValuesHolder.put(id, value);
    }

    /** The params a screen submits for the field, under its id. */
    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> parameters) {
        fieldValuesHolder.put(id, parameters.get(id));
    }

    /** Sets what the screen holds for the field on the issue. */
    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValueHolder) {
        Object held = fieldValueHolder.get(id);
        List<String> values = new ArrayList<>();
        if (held instanceof String[]) {
            for (String value : (String[]) held) {
                if (value != null && !value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        } else if (held != null) {
            values.add(held.toString());
        }
        String first = values.isEmpty() ? null : values.get(0);
        switch (id) {
            case "summary": issue.setSummary(first); break;
            case "description": issue.setDescription(first); break;
            case "environment": issue.setEnvironment(first); break;
            case "assignee": issue.setAssignee(first == null ? null : Host.get(UserManager.class).getUserByName(first)); break;
            case "reporter": issue.setReporter(first == null ? null : Host.get(UserManager.class).getUserByName(first)); break;
            case "priority": issue.setPriorityObject(first == null ? null : Host.get(ConstantsManager.class).getPriorityObject(first)); break;
            case "resolution": issue.setResolutionId(first); break;
            case "duedate": issue.setDueDate(first == null ? null : parseDate(first)); break;
            case "components": issue.setComponent(objects(values, componentId -> Host.get(ProjectComponentManager.class).getProjectComponent(componentId))); break;
            case "versions": issue.setAffectedVersions(objects(values, versionId -> Host.get(VersionManager.class).getVersion(versionId))); break;
            case "fixVersions": issue.setFixVersions(objects(values, versionId -> Host.get(VersionManager.class).getVersion(versionId))); break;
            case "labels": issue.setLabels(new LinkedHashSet<>(objects(values, null, name -> new Label(null, issue.getId(), name)))); break;
            default:
                throw new UnsupportedOperationException("the stand-in's screens do not set the system field " + id);
        }
    }

    private static SimpleDateFormat datePicker() {
        return new SimpleDateFormat(Host.get(ApplicationProperties.class).getDefaultBackedString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT));
    }

    private static Timestamp parseDate(String value) {
        try {
            return new Timestamp(datePicker().parse(value).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    private static <T> List<String> ids(Collection<T> objects, Function<T, Object> id) {
        List<String> ids = new ArrayList<>();
        if (objects != null) {
            for (T object : objects) {
                ids.add(String.valueOf(id.apply(object)));
            }
        }
        return ids;
    }

    private static <T> List<T> objects(List<String> ids, Function<Long, T> byId) {
        return objects(ids, byId, null);
    }

    private static <T> List<T> objects(List<String> values, Function<Long, T> byId, Function<String, T> byName) {
        List<T> objects = new ArrayList<>();
        for (String value : values) {
            T object = byName != null ? byName.apply(value) : byId.apply(Long.valueOf(value));
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** The in-memory issue already holds the new value; the stand-in writes no change history. */
    @Override
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder) {
    }
}
