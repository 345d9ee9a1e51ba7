/*
 * Exercises the post function under module key updateanyissuefield-function, which writes a value
 * with %%...%% macros into a field of the issue in transition or of related issues. Each test
 * starts with the workflow, a Notes text field, Browse Projects for admin and the task "Printer
 * jams" (TEST-1). The run helper saves fieldId and fieldValue plus any key, value pairs as the
 * form and runs the function on that task.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

class UpdateIssueCustomFieldPostFunctionTest {

    private static final String KEY = "updateanyissuefield-function";

    private Fixture fixture;
    private CustomField notes;
    private MutableIssue issue;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        fixture.workflow("");
        notes = new CustomField("customfield_10000", "Notes", new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(notes);
        Host.get(PermissionManager.class).grant(ProjectPermissions.BROWSE_PROJECTS, fixture.project, fixture.admin);
        issue = fixture.issue("Printer jams");
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    private Map<String, Object> run(String fieldId, String value, String... formParams) throws Exception {
        // Map.of rejects null values, so fieldId and value must not be null; the HashMap copy lets
        // the extra pairs be added.
        Map<String, Object> form = new HashMap<>(Map.of("fieldId", fieldId, "fieldValue", value));
        for (int i = 0; i < formParams.length; i += 2) {
            form.put(formParams[i], formParams[i + 1]);
        }
        return fixture.executeFunction(KEY, issue, WorkflowEditor.save(KEY, form), Map.of());
    }

    @Test
    void setsTheFieldOfTwoIssuesWithMacros() throws Exception {
        MutableIssue first = fixture.subTask(issue, "First step");
        MutableIssue second = fixture.subTask(issue, "Second step");

        // The PARENT scope with SUB_TASK destination writes to both sub-tasks, while the macros
        // read the task in transition.
        run(notes.getId(), "Part of %%issue.summary%% (%%issue.key%%)",
                "scopeType", "PARENT", "destination-scopeTarget", "SUB_TASK");

        assertEquals("Part of Printer jams (TEST-1)", first.getCustomFieldValue(notes));
        assertEquals("Part of Printer jams (TEST-1)", second.getCustomFieldValue(notes));
        assertNull(issue.getCustomFieldValue(notes));
    }

    @Test
    void aMacroReadsAFieldWhoseNameHoldsBrackets() throws Exception {
        // A field name with brackets, looked up by name inside the macro.
        CustomField cost = new CustomField("customfield_10001", "Cost (EUR)", new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(cost);
        issue.setCustomFieldValue(cost, "12");

        run(notes.getId(), "Costs %%issue.Cost (EUR)%%");
        assertEquals("Costs 12", issue.getCustomFieldValue(notes));
    }

    @Test
    void appendsSetsUsersAndComments() throws Exception {
        issue.setDescription("Seen twice");
        // With appendValue true the new text follows the old after one space.
        run("description", "on floor 2", "appendValue", "true");
        assertEquals("Seen twice on floor 2", issue.getDescription());

        // The user alice gets Browse Projects and becomes the logged-in user, so %%CURRENT_USER%%
        // resolves to her.
        Host.get(PermissionManager.class).grant(ProjectPermissions.BROWSE_PROJECTS, fixture.project, fixture.alice);
        fixture.login(fixture.alice);
        run("assignee", "%%CURRENT_USER%%");
        assertEquals(fixture.alice, issue.getAssignee());

        // NEW_COMMENT adds a comment instead of setting a field; the assignee macro renders as the
        // user name.
        run("NEW_COMMENT", "Taken by %%issue.assignee%%");
        assertEquals("Taken by alice", Host.get(CommentManager.class).getLastComment(issue).getBody());

        // A macro without the issue. prefix fails the function with a WorkflowException naming the
        // value and the syntax error.
        WorkflowException wrongMacro = assertThrows(WorkflowException.class, () -> run(notes.getId(), "%%summary%%"));
        assertTrue(wrongMacro.getMessage().startsWith("The value \"%%summary%%\" could not be read: Macro syntax [summary] is not correct."),
                wrongMacro.getMessage());
    }
}
