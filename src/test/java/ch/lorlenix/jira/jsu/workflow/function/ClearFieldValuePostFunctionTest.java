/*
 * Tests a post function that empties chosen fields on issues. One test runs it through a real
 * workflow transition and checks that it refuses to act. The other tests call it directly through
 * the fixture, with args built by the workflow editor's save step. Before each test a new fixture
 * gets an empty workflow, a registered text custom field and browse rights for the admin. The
 * fixture is stopped after every test, so no issue or field carries over.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.googlecode.valbezo.workflow.function.ClearFieldValuePostFunction;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

class ClearFieldValuePostFunctionTest {

    private static final String KEY = "clearFieldValue-function";

    private Fixture fixture;
    private CustomField notes;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // Starts with a workflow that has no post-functions, and the first test replaces it with
        // one that has.
        fixture.workflow("");
        notes = new CustomField("customfield_10000", "Notes", new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(notes);
        Host.get(PermissionManager.class).grant(ProjectPermissions.BROWSE_PROJECTS, fixture.project, fixture.admin);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /**
     * Gives the issue a description and a note, then resets the modified fields so both values
     * count as its starting state rather than as edits still pending.
     */
    private MutableIssue filled(MutableIssue issue) {
        issue.setDescription("text");
        issue.setCustomFieldValue(notes, "note");
        issue.resetModifiedFields();
        return issue;
    }

    @Test
    void aPostFunctionRefusesARealTransitionWithoutLicence() throws Exception {
        fixture.workflow("<post-functions><function type=\"class\"><arg name=\"class.name\">" + ClearFieldValuePostFunction.class.getName()
                + "</arg><arg name=\"field\">description</arg></function></post-functions>");
        MutableIssue issue = filled(fixture.issue("A"));

        // Goes through the fixture's workflow transition rather than calling the function, so the
        // licence check on a real transition applies.
        ErrorCollection errors = fixture.transition(issue, 11);

        // The second argument prints every collected message if the expected one is absent.
        assertTrue(errors.getErrorMessages().contains("Missing License. Please create a Evaluation License to evaluate the JSU app."),
                errors.getErrorMessages().toString());
        // An unchanged description and an unchanged status both show that the transition stopped
        // before anything ran.
        assertEquals("text", issue.getDescription());
        assertEquals(fixture.open.getId(), issue.getStatus().getId());
    }

    @Test
    void clearsTheSavedFields() throws Exception {
        MutableIssue issue = filled(fixture.issue("A"));
        // Field params are numbered, so this saves two fields to clear: one system field and the
        // custom one.
        Map<String, ?> args = WorkflowEditor.save(KEY, Map.of("field1", "description", "field2", notes.getId()));

        fixture.executeFunction(KEY, issue, args, Map.of());

        assertNull(issue.getDescription());
        assertNull(issue.getCustomFieldValue(notes));
    }

    @Test
    void clearsSubTasksOnlyFromTheirParent() throws Exception {
        MutableIssue parent = filled(fixture.issue("parent"));
        MutableIssue first = filled(fixture.subTask(parent, "first"));
        MutableIssue second = filled(fixture.subTask(parent, "second"));
        // The PARENT scope with a SUB_TASK destination clears the field on the sub-tasks of the
        // issue in transition.
        Map<String, ?> args = WorkflowEditor.save(KEY, Map.of("field1", notes.getId(),
                "scopeType", "PARENT", "destination-scopeTarget", "SUB_TASK"));

        fixture.executeFunction(KEY, first, args, Map.of());
        // Run on the sub-task first, the function must leave its sibling's note alone.
        assertEquals("note", second.getCustomFieldValue(notes), "a sub-task in transition has no sub-tasks to clear");

        fixture.executeFunction(KEY, parent, args, Map.of());
        assertNull(first.getCustomFieldValue(notes));
        assertNull(second.getCustomFieldValue(notes));
        // The parent keeps its own note, because only its sub-tasks are the destination.
        assertEquals("note", parent.getCustomFieldValue(notes));
    }
}
