/*
 * Stand-in for the host (Jira): a system field (summary, description, assignee, ...) that can be
 * put on a screen. Only what the plug-in calls. Not the real API.
 */
package standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.Map;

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

    @Override
    public void populateFromIssue(Map<String, Object> fieldValuesHolder, Issue issue) {
        throw new UnsupportedOperationException(
                "screen values of the system field " + id + " are not there yet in the stand-in host");
    }

    @Override
    public void populateFromParams(Map<String, Object> fieldValuesHolder, Map<String, String[]> parameters) {
        throw new UnsupportedOperationException(
                "screen values of the system field " + id + " are not there yet in the stand-in host");
    }

    @Override
    public void updateIssue(FieldLayoutItem fieldLayoutItem, MutableIssue issue, Map<String, Object> fieldValueHolder) {
        throw new UnsupportedOperationException(
                "screen values of the system field " + id + " are not there yet in the stand-in host");
    }

    /** The in-memory issue already holds the new value; the stand-in writes no change history. */
    @Override
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue,
            IssueChangeHolder issueChangeHolder) {
    }
}
