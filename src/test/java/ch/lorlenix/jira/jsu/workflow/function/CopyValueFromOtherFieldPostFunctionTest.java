/*
 * Tests a post function that copies values between fields, row by row, within a chosen scope. save
 * turns rows of source, destination, mode and separator into the numbered form params and passes
 * them through the workflow editor's save step. copySummaryToNotes builds on save for the scope
 * tests by adding scope params. The tests cover overwrite, append and prepend, empty values, the
 * field labels in the editor's input page, the comment pseudo-fields, each kind of scope, and
 * params saved in an older format.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

class CopyValueFromOtherFieldPostFunctionTest {

    private static final String KEY = "copyValueFromOtherField-function";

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

    /** The args saved for copy rows of source, destination, mode and separator, within the issue or the scope given. */
    private static Map<String, ?> save(String[][] rows, String... formParams) {
        // Defaults to the issue in transition as both source and destination. The map is a HashMap
        // because Map.of is immutable and rows and extra params are put into it afterwards.
        Map<String, Object> form = new HashMap<>(Map.of("scopeType", "SAME",
                "source-scopeTarget", "ISSUE_IN_TRANSITION", "destination-scopeTarget", "ISSUE_IN_TRANSITION"));
        // Rows are numbered from 1, so row 0 becomes copyFieldSource1, copyFieldDestination1 and
        // so on.
        for (int i = 0; i < rows.length; i++) {
            form.put("copyFieldSource" + (i + 1), rows[i][0]);
            form.put("copyFieldDestination" + (i + 1), rows[i][1]);
            form.put("copyFieldMode" + (i + 1), rows[i][2]);
            // The separator is wrapped in brackets: " / " is saved as "[ / ]" and an empty one as
            // "[]". A separator of blanks or of nothing is therefore still a non-empty value.
            form.put("includingBlankCopyFieldSeparator" + (i + 1), "[" + rows[i][3] + "]");
        }
        // formParams alternate key and value, and they are put last so they override the defaults.
        // An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < formParams.length; i += 2) {
            form.put(formParams[i], formParams[i + 1]);
        }
        return WorkflowEditor.save(KEY, form);
    }

    @Test
    void copiesIntoTwoFieldsOverwritingAppendingAndPrepending() throws Exception {
        issue.setDescription("Seen twice");
        issue.setEnvironment("Floor 2");
        issue.setCustomFieldValue(notes, "old");
        // Worked values: APPEND gives the old value, the separator, then the source ("Seen twice /
        // Printer jams"). PREPEND gives the source, the separator, then the old value ("Printer
        // jams: Floor 2").
        Map<String, ?> args = save(new String[][] {
                {"summary", notes.getId(), "OVERWRITE", ""},
                {"summary", "description", "APPEND", " / "},
                {"summary", "environment", "PREPEND", ": "}});

        fixture.executeFunction(KEY, issue, args, Map.of());

        assertEquals("Printer jams", issue.getCustomFieldValue(notes));
        assertEquals("Seen twice / Printer jams", issue.getDescription());
        assertEquals("Printer jams: Floor 2", issue.getEnvironment());
    }

    @Test
    void anEmptySourceAppendedToAnEmptyFieldLeavesItEmpty() throws Exception {
        issue.setDescription("");
        fixture.executeFunction(KEY, issue, save(new String[][] {{"description", notes.getId(), "APPEND", " / "}}), Map.of());

        // The notes field was never set, yet the result is "" rather than null and carries no
        // separator.
        assertEquals("", issue.getCustomFieldValue(notes));
    }

    @Test
    void fieldsOfTheSameNameAreToldApartByTheirType() {
        CustomFieldManager fields = Host.get(CustomFieldManager.class);
        // Two fields share the name Team but differ in type, and Teams differs only by a letter.
        // The labels must add the type name so the two Team entries can be told apart.
        fields.addCustomField(new CustomField("customfield_10001", "Team", new SelectCFType()));
        fields.addCustomField(new CustomField("customfield_10002", "Team", new GenericTextCFType()));
        fields.addCustomField(new CustomField("customfield_10003", "Teams", new GenericTextCFType()));

        // Checks the editor's input page HTML for the option labels.
        String input = WorkflowEditor.input(KEY);
        assertTrue(input.contains(">Team - Select List (single choice)<"), input);
        assertTrue(input.contains(">Team - Text Field (single line)<"), input);
    }

    @Test
    void copiesFromAndToTheSpecialFields() throws Exception {
        Host.get(CommentManager.class).create(issue, fixture.admin, "Last words", false);
        issue.setDescription("Seen twice");
        // LAST_COMMENT reads the newest stored comment, TRANSITION_COMMENT reads the comment given
        // with the transition, and EMPTY supplies an empty value. NEW_COMMENT and
        // NEW_INTERNAL_COMMENT add comments as destinations.
        Map<String, ?> args = save(new String[][] {
                {"LAST_COMMENT", notes.getId(), "OVERWRITE", ""},
                {"TRANSITION_COMMENT", "NEW_COMMENT", "OVERWRITE", ""},
                {"EMPTY", "description", "OVERWRITE", ""},
                {"summary", "NEW_INTERNAL_COMMENT", "OVERWRITE", ""}});

        // The transient variable "comment" carries the text typed for the transition.
        fixture.executeFunction(KEY, issue, args, Map.of("comment", "Fixed it"));

        assertEquals("Last words", issue.getCustomFieldValue(notes));
        assertEquals("", issue.getDescription());
        List<Comment> comments = Host.get(CommentManager.class).getComments(issue);
        // The stored comment comes first, then the two comments the rows added, in row order.
        assertEquals(List.of("Last words", "Fixed it", "Printer jams"), comments.stream().map(Comment::getBody).collect(Collectors.toList()));
        assertTrue(comments.get(2).isInternal(), "the internal comment comes from the Service Desk");
    }

    /**
     * Puts the scope type and destination target ahead of any extra params, and all of them
     * override save's defaults. The source stays the issue in transition, and the one row copies
     * its summary to the notes field.
     */
    private void copySummaryToNotes(MutableIssue inTransition, String scopeType, String destination, String... formParams) throws Exception {
        List<String> form = new ArrayList<>(List.of("scopeType", scopeType, "destination-scopeTarget", destination));
        form.addAll(Arrays.asList(formParams));
        fixture.executeFunction(KEY, inTransition, save(new String[][] {{"summary", notes.getId(), "OVERWRITE", ""}},
                form.toArray(new String[0])), Map.of());
    }

    @Test
    void copiesWithinTheScope() throws Exception {
        MutableIssue first = fixture.subTask(issue, "First step");
        MutableIssue second = fixture.subTask(issue, "Second step");

        copySummaryToNotes(issue, "PARENT", "SUB_TASK");
        assertEquals("Printer jams", first.getCustomFieldValue(notes));
        assertEquals("Printer jams", second.getCustomFieldValue(notes));

        // From a sub-task, a PARENT destination reaches its parent.
        copySummaryToNotes(first, "PARENT", "PARENT");
        assertEquals("First step", issue.getCustomFieldValue(notes));
        copySummaryToNotes(issue, "PARENT", "PARENT");
        assertEquals("First step", issue.getCustomFieldValue(notes), "an issue that is no sub-task has no parent to copy to");

        IssueLinkType blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        MutableIssue blocked = fixture.issue("Print queue stalls");
        Host.get(IssueLinkManager.class).createIssueLink(issue.getId(), blocked.getId(), blocks.getId(), null, fixture.admin);
        // The link runs from issue to blocked, so from blocked the inward end of the Blocks type
        // reaches issue. The link end is given as the link type id, a colon, then the direction.
        copySummaryToNotes(blocked, "ISSUE_LINKING", "LINK_END", "scopeDestination-linkEnd", blocks.getId() + ":INWARD");
        assertEquals("Print queue stalls", issue.getCustomFieldValue(notes));

        CustomField epicLink = fixture.epicLink();
        MutableIssue epic = fixture.issue("Printing");
        epic.setIssueTypeId("10");
        blocked.setCustomFieldValue(epicLink, epic);
        // ISSUE_IN_EPIC sends the epic's summary to the issues whose epic link points to it, and
        // the EPIC destination sends it back the other way.
        copySummaryToNotes(epic, "EPIC", "ISSUE_IN_EPIC");
        assertEquals("Printing", blocked.getCustomFieldValue(notes));
        copySummaryToNotes(blocked, "EPIC", "EPIC");
        assertEquals("Print queue stalls", epic.getCustomFieldValue(notes));

        // The JQL matches both sub-task summaries, which contain "step", so each gets the epic's
        // summary.
        copySummaryToNotes(epic, "JQL", "JQL", "scopeDestination-jql", "summary ~ step");
        assertEquals("Printing", first.getCustomFieldValue(notes));
        assertEquals("Printing", second.getCustomFieldValue(notes));
    }

    @Test
    void upgradesParamsSavedBefore2dot1() throws Exception {
        MutableIssue step = fixture.subTask(issue, "First step");
        // Params in the older form use sourceField, destinationField and copyType instead of
        // numbered rows and a scope.
        Map<String, String> args = Map.of("sourceField", "summary", "destinationField", notes.getId(), "copyType", "parent");

        // Viewing, editing and running all have to read the older params as a PARENT-scoped copy
        // of summary to notes.
        String view = WorkflowEditor.view(KEY, args);
        assertTrue(view.contains("<b>Summary</b> &rarr; <b>Notes</b>"), view);
        assertTrue(view.contains("Scope: Parent and sub-tasks / issue in transition"), view);
        assertTrue(WorkflowEditor.edit(KEY, args).contains("<option value=\"PARENT\" selected=\"selected\">parent</option>"));
        fixture.executeFunction(KEY, step, args, Map.of());
        assertEquals("Printer jams", step.getCustomFieldValue(notes));

        Map<String, String> saved2dot1 = new HashMap<>(args);
        // Once the params-version marker is present, the view leaves the params as they are, so no
        // converted row with its arrow appears.
        saved2dot1.put("jsuWorkflowParamsVersion-textValue", "2.1.0");
        assertFalse(WorkflowEditor.view(KEY, saved2dot1).contains("&rarr;"), "params saved by 2.1.0 are not upgraded to it again");
    }
}
