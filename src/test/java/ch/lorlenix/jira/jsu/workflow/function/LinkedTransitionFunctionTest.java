/*
 * Exercises the post function under module key linkedtransition-function, which runs the Start
 * transition on issues related to the one in transition and copies its summary into their Notes
 * field. Each test starts with the workflow, the Notes field, Browse Projects for admin, and a
 * parent task with two sub-tasks, all in Open.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

class LinkedTransitionFunctionTest {

    private static final String KEY = "linkedtransition-function";

    private Fixture fixture;
    private CustomField notes;
    private MutableIssue issue;
    private MutableIssue first;
    private MutableIssue second;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        fixture.workflow("");
        notes = new CustomField("customfield_10000", "Notes", new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(notes);
        Host.get(PermissionManager.class).grant(ProjectPermissions.BROWSE_PROJECTS, fixture.project, fixture.admin);
        issue = fixture.issue("Printer jams");
        first = fixture.subTask(issue, "First step");
        second = fixture.subTask(issue, "Second step");
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** Runs "Start" from the issue in transition on the issues of the scope, copying its summary to the notes. */
    private void run(MutableIssue inTransition, String destination, String statuses) throws Exception {
        // The value jira:11 names action 11 (Start) of workflow jira; with an In Progress id in
        // status, the parent moved only once the other sub-task was In Progress, though the
        // sub-task in transition was still Open.
        Map<String, Object> form = new HashMap<>(Map.of("workflowNameTransitionId", "jira:11", "textValue", "-1",
                "status", statuses, "performTransitionAsUser-user", "", "scopeType", "PARENT",
                "destination-scopeTarget", destination, "copyFieldSource1", "summary", "copyFieldDestination1", notes.getId()));
        fixture.executeFunction(KEY, inTransition, WorkflowEditor.save(KEY, form), Map.of());
    }

    @Test
    void transitionsTwoIssuesAndCopiesAField() throws Exception {
        // Only the function runs, not the transition itself, so the parent stays Open while both
        // sub-tasks move to In Progress.
        run(issue, "SUB_TASK", "");

        assertEquals(fixture.inProgress, first.getStatus());
        assertEquals(fixture.inProgress, second.getStatus());
        assertEquals("Printer jams", first.getCustomFieldValue(notes));
        assertEquals("Printer jams", second.getCustomFieldValue(notes));
        assertEquals(fixture.open, issue.getStatus());
    }

    @Test
    void waitsForTheSiblingsAndSkipsTransitionsThatAreNotThere() throws Exception {
        run(first, "PARENT", fixture.inProgress.getId());
        assertEquals(fixture.open, issue.getStatus(), "the second step is still open");

        // Moves the other sub-task to In Progress through action 11 as admin.
        fixture.transition(second, 11);
        run(first, "PARENT", fixture.inProgress.getId());
        assertEquals(fixture.inProgress, issue.getStatus());
        assertEquals("First step", issue.getCustomFieldValue(notes));

        // The parent is already In Progress, which has no action 11, so only the copy of the
        // summary takes effect.
        run(second, "PARENT", "");
        assertEquals(fixture.inProgress, issue.getStatus());
        assertEquals("Second step", issue.getCustomFieldValue(notes), "the fields are copied even where the transition is not there");
    }
}
