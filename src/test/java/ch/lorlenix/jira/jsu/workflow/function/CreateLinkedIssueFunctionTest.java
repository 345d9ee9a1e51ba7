/*
 * Exercises the post function under module key createlinkedissue-function, which makes a new issue
 * out of the issue in transition. Before each test a Fixture installs the workflow, registers a
 * Notes text field and creates the task "Printer jams"; after each test the Fixture is stopped.
 * The run helper starts from a full form of defaults and overrides chosen entries. It then lets
 * WorkflowEditor.save turn the form into args and calls the function through
 * Fixture.executeFunction, returning the issue left in the transient vars. The last test drives
 * SubFunctionService directly.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;
import ch.lorlenix.jira.jsu.service.SubFunctionService;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.io.File;
import java.util.Collections;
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

class CreateLinkedIssueFunctionTest {

    /**
     * Serves both as the key for WorkflowEditor.save and as the module key, to which
     * Fixture.executeFunction appends /function-class.
     */
    private static final String KEY = "createlinkedissue-function";
    /**
     * Transient var under which the function leaves the issue it created; when nothing was created
     * the lookup gives null and run returns null.
     */
    private static final String NEW_ISSUE = "ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.newissue";

    private Fixture fixture;
    private CustomField notes;
    private MutableIssue issue;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        fixture.workflow("");
        notes = new CustomField("customfield_10000", "Notes", new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(notes);
        // First issue of project TEST, so it is TEST-1 and the first issue the function creates in
        // the same project is TEST-2.
        issue = fixture.issue("Printer jams");
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** Runs the function with the saved form (defaults: a task in the same project, no link); gives the new issue. */
    private MutableIssue run(String... formParams) throws Exception {
        Map<String, Object> form = new HashMap<>();
        form.put("scopeType", "NONE");
        form.put("targetProjectType", "SAME");
        form.put("projectId", "");
        form.put("targetProjectSelectedCustomField", "");
        form.put("targetIssueType", "SELECTED_ISSUE_TYPE");
        form.put("issueTypeId", fixture.task.getId());
        form.put("targetIssueTypeDefinedByCfSelection", "");
        form.put("issueAssignTo", "ASSIGN_TO_UNASSIGNED");
        form.put("enablingCustomFieldId", "");
        // NEVER turns attachment copying off by default; the first test sets
        // existingAttachmentEnablingCustomFieldId to an empty string and then finds the origin's
        // attachment on the new issue.
        form.put("attachmentEnablingCustomFieldId", "NEVER");
        form.put("transitionAttachmentsOperation", "copy");
        form.put("existingAttachmentEnablingCustomFieldId", "NEVER");
        form.put("createIssueAsUser-user", "");
        form.put("subFunctions", "[]");
        // Reads the arguments as key, value pairs that replace defaults; an odd count makes the
        // last key read past the array and throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < formParams.length; i += 2) {
            form.put(formParams[i], formParams[i + 1]);
        }
        return (MutableIssue) fixture.executeFunction(KEY, issue, WorkflowEditor.save(KEY, form), Map.of()).get(NEW_ISSUE);
    }

    @Test
    void createsAnIssueFilledBySubFunctionsAndLinksIt() throws Exception {
        // The origin's reporter becomes fixture.bob so ASSIGN_TO_REPORTER can be told apart from
        // the logged-in admin, who is the reporter Fixture.issue sets.
        issue.setReporter(fixture.bob);
        issue.setCustomFieldValue(notes, "Tray 2");
        issue.setDescription("Jams on every page");
        File report = File.createTempFile("report", ".txt");
        report.deleteOnExit();
        Host.get(AttachmentManager.class).createAttachment(new CreateAttachmentParamsBean(report, "report.txt", "text/plain",
                fixture.admin, issue, false, false, Collections.emptyMap(), null, false));
        IssueLinkType blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);

        // Links outward with the Blocks type (its id followed by :OUTWARD), then runs three
        // sub-functions in order: a summary built from the %%issue.summary%% macro, Notes copied
        // to Notes, and the description copied into the environment.
        MutableIssue created = run("scopeType", "ISSUE_LINKING", "scopeDestination-linkEnd", blocks.getId() + ":OUTWARD",
                "issueAssignTo", "ASSIGN_TO_REPORTER", "existingAttachmentEnablingCustomFieldId", "",
                "subFunctions", "[{\"enabled\":true,\"type\":\"SetField\",\"config\":{\"destinationFieldId\":\"summary\","
                        + "\"sourceValue\":\"Follow-up of %%issue.summary%%\"}},"
                        + "{\"enabled\":true,\"type\":\"CopyFieldFromOriginToNew\",\"config\":{\"sourceFieldId\":\"" + notes.getId()
                        + "\",\"destinationFieldId\":\"" + notes.getId() + "\"}},"
                        + "{\"enabled\":true,\"type\":\"CopyFieldFromOriginToNew\",\"config\":{\"sourceFieldId\":\"description\","
                        + "\"destinationFieldId\":\"environment\"}}]");

        assertEquals(created, Host.get(IssueManager.class).getIssueObject("TEST-2"));
        assertEquals("Follow-up of Printer jams", created.getSummary());
        assertEquals("Tray 2", created.getCustomFieldValue(notes));
        assertEquals("Jams on every page", created.getEnvironment());
        // The assignee comes from the origin's reporter, while the new issue's reporter is the
        // logged-in admin since createIssueAsUser-user is empty.
        assertEquals(fixture.bob, created.getAssignee());
        assertEquals(fixture.admin, created.getReporter());
        assertEquals(fixture.task, created.getIssueType());
        assertEquals(List.of("report.txt"), Host.get(AttachmentManager.class).getAttachments(created).stream()
                .map(Attachment::getFilename).collect(Collectors.toList()));
        List<IssueLink> links = Host.get(IssueLinkManager.class).getOutwardLinks(issue.getId());
        assertEquals(1, links.size());
        assertEquals(created.getId(), links.get(0).getDestinationId());
    }

    @Test
    void createsSubTasksIssuesInEpicsAndIssuesOfTheVariableProject() throws Exception {
        MutableIssue subTask = run("scopeType", "PARENT", "destination-scopeTarget", "SUB_TASK", "issueTypeId", fixture.subTask.getId());
        assertEquals(issue, subTask.getParentObject());
        assertEquals(List.of(subTask), List.copyOf(issue.getSubTaskObjects()));

        CustomField epicLink = fixture.epicLink();
        // Fixture.epicLink adds issue type 10 named Epic, so switching the origin to it lets
        // ISSUE_IN_EPIC place the new issue in the origin through the Epic Link field.
        issue.setIssueTypeId("10");
        MutableIssue inEpic = run("scopeType", "EPIC", "destination-scopeTarget", "ISSUE_IN_EPIC");
        assertEquals(issue, inEpic.getCustomFieldValue(epicLink));

        Project operations = new Project(10001L, "OPS", "Operations");
        Host.get(ProjectManager.class).addProject(operations);
        // The TEST project's name, value pairs name OPS as target, so PROJECT_VARIABLES creates
        // the issue there as its first issue, OPS-1.
        fixture.host.getBean(ProjectNameValuePairsService.class).save(fixture.project.getId(),
                Map.of("createLinkedIssueTargetProjectKey", "OPS"));
        MutableIssue elsewhere = run("targetProjectType", "PROJECT_VARIABLES");
        assertEquals("OPS-1", elsewhere.getKey());
        assertEquals(operations, elsewhere.getProjectObject());

        // Notes was never set on the origin in this test, so pointing the enabling field at it
        // leaves nothing created and run returns null.
        assertNull(run("enablingCustomFieldId", notes.getId()), "an empty enabling field turns the function off");
    }

    @Test
    void aCopySubFunctionPointedAtAnotherSourceIssueCopiesFromThatIssue() throws Exception {
        issue.setCustomFieldValue(notes, "Tray 2");
        MutableIssue other = fixture.issue("Scanner jams");
        other.setCustomFieldValue(notes, "Feeder");
        MutableIssue destination = fixture.issue("Follow-up");
        SubFunctionService subFunctionService = fixture.host.getBean(SubFunctionService.class);
        // Builds the sub-functions for destination with admin as user and the "Printer jams" issue
        // as source; the two trailing arguments are null.
        List<SubFunction> subFunctions = subFunctionService.getSubFunctionsFromConfig("[{\"enabled\":true,"
                + "\"type\":\"CopyFieldFromOriginToNew\",\"config\":{\"sourceFieldId\":\"" + notes.getId()
                + "\",\"destinationFieldId\":\"" + notes.getId() + "\"}}]", destination, fixture.admin, issue, null, null);

        // Swapping the source before apply makes the copy read Notes from the other issue, so
        // destination gets Feeder rather than Tray 2.
        subFunctions.get(0).setSourcenIssue(other);
        subFunctionService.apply(subFunctions, false);

        assertEquals("Feeder", destination.getCustomFieldValue(notes));
    }
}
