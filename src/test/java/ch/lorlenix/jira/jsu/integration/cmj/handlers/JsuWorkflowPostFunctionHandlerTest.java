/*
 * Checks that exporting a workflow and importing it into a second host rewrites every reference
 * held in the post-function arguments of the JSU rules. Each test builds post-functions on the
 * first host with `Fixture.rule`, then calls `roundTrip`, which exports the "jira" workflow and
 * starts a fresh host. It then imports the snapshot through a `ReferenceLookup` that maps each
 * source id to a target object. The target objects `squad`, `remarks` and `targetBlocks` exist
 * only after `roundTrip`, so every assertion on them must come after it.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.Fixture.rule;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import standin.ConfigurationManager;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class JsuWorkflowPostFunctionHandlerTest {

    /**
     * Fully qualified class names of the post-functions under test, used both to build the rules
     * and to find each imported rule's arguments again.
     */
    private static final String COPY_VALUE = "com.googlecode.valbezo.workflow.function.CopyValueFromOtherFieldPostFunction";
    private static final String CLEAR_FIELD = "com.googlecode.valbezo.workflow.function.ClearFieldValuePostFunction";
    private static final String UPDATE_FIELD = "com.googlecode.valbezo.workflow.function.UpdateIssueCustomFieldPostFunction";
    private static final String COPY_ATTACHMENTS = "ch.lorlenix.jira.jsu.workflow.function.copymoveattachments.CopyMoveAttachmentsPostFunction";
    private static final String FOLLOW_UP = "ch.lorlenix.jira.jsu.workflow.function.followuptransition.FollowUpTransitionFunction";
    private static final String CREATE_LINKED = "ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.CreateLinkedIssueFunction";
    private static final String LINKED_TRANSITION = "ch.lorlenix.jira.jsu.workflow.function.linkedtransition.LinkedTransitionFunction";

    private Fixture fixture;
    private ConfigurationManager cmj;
    private CustomField team;
    private CustomField notes;
    private CustomField squad;
    private CustomField remarks;
    /**
     * Link type on the source host, whose id is written into `linkEnd`-style arguments as
     * "<id>:<direction>".
     */
    private IssueLinkType blocks;
    /**
     * Link type of the same name created on the target host by `roundTrip`; the imported link ends
     * must carry its id instead of the source one.
     */
    private IssueLinkType targetBlocks;
    /**
     * Registered as a constant on the source host so that resolution id "1" exists there when the
     * export collects references.
     */
    private final Resolution fixed = new Resolution("1", "Fixed", 1L);

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        cmj = new ConfigurationManager(fixture.host);
        team = customField("customfield_10100", "Team");
        notes = customField("customfield_10101", "Notes");
        // Relates is created only on the source host, ahead of Blocks, while the target host
        // creates Blocks alone; that gives the two Blocks types the different ids that `roundTrip`
        // relies on.
        Host.get(IssueLinkTypeManager.class).createIssueLinkType("Relates", "relates to", "relates to", null);
        blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        Host.get(ConstantsManager.class).addConstant(fixed);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void exportThenImportMapsTheReferencesOfEachPostFunction() throws Exception {
        // Each rule passes name/value argument pairs; together they cover field ids, user names,
        // link ends with a direction suffix, issue type and project ids, a status pair and a JSON
        // list of sub-functions.
        fixture.workflow("<post-functions>"
                + rule("function", COPY_VALUE, "field.copyFieldSource1", team.getId(), "field.copyFieldDestination1", notes.getId(),
                        "runAsUser-user", "alice")
                + rule("function", CLEAR_FIELD, "field", team.getId(), "field2", notes.getId(), "linkEnd", blocks.getId() + ":OUTWARD")
                + rule("function", UPDATE_FIELD, "field.name", team.getId(), "field.value", "alpha")
                + rule("function", COPY_ATTACHMENTS, "field.attachmentEnablingCustomFieldId", notes.getId())
                + rule("function", FOLLOW_UP, "runAsUser-user", "alice")
                + rule("function", CREATE_LINKED, "field.issueTypeId", "1", "field.projectId", "10000",
                        "field.linkEndConfigId", blocks.getId() + ":OUTWARD", "scopeDestination-linkEnd", blocks.getId() + ":INWARD",
                        "subFunctions", "[{\"type\":\"CopyFieldFromOriginToNew\",\"config\":{\"sourceFieldId\":\"" + team.getId()
                                + "\",\"destinationFieldId\":\"" + notes.getId() + "\"}}]")
                + rule("function", LINKED_TRANSITION, "status", "1@@3", "textValue", "1", "linkEnd", blocks.getId() + ":OUTWARD",
                        "performTransitionAsUser-user", "alice")
                + "</post-functions>");

        // From here on only the imported workflow on the second host is examined.
        JiraWorkflow imported = roundTrip();

        assertEquals(squad.getId(), Fixture.ruleArgs(imported, COPY_VALUE).get("field.copyFieldSource1"));
        assertEquals(remarks.getId(), Fixture.ruleArgs(imported, COPY_VALUE).get("field.copyFieldDestination1"));
        // User names are mapped as well: "alice" on the source host becomes the target host's
        // `fixture.bob`, whose name is "bob".
        assertEquals("bob", Fixture.ruleArgs(imported, COPY_VALUE).get("runAsUser-user"));
        assertEquals(squad.getId(), Fixture.ruleArgs(imported, CLEAR_FIELD).get("field"));
        assertEquals(remarks.getId(), Fixture.ruleArgs(imported, CLEAR_FIELD).get("field2"));
        // Only the id part of "<id>:OUTWARD" is remapped; the direction suffix is kept as written.
        assertEquals(targetBlocks.getId() + ":OUTWARD", Fixture.ruleArgs(imported, CLEAR_FIELD).get("linkEnd"));
        assertEquals(squad.getId(), Fixture.ruleArgs(imported, UPDATE_FIELD).get("field.name"));
        // A plain text value is not a reference, so "alpha" passes through unchanged.
        assertEquals("alpha", Fixture.ruleArgs(imported, UPDATE_FIELD).get("field.value"));
        assertEquals(remarks.getId(), Fixture.ruleArgs(imported, COPY_ATTACHMENTS).get("field.attachmentEnablingCustomFieldId"));
        assertEquals("bob", Fixture.ruleArgs(imported, FOLLOW_UP).get("runAsUser-user"));
        Map<String, String> createLinked = Fixture.ruleArgs(imported, CREATE_LINKED);
        // Issue type "1" maps to the Story type with id "5", and project "10000" maps to 10001.
        assertEquals("5", createLinked.get("field.issueTypeId"));
        assertEquals("10001", createLinked.get("field.projectId"));
        assertEquals(targetBlocks.getId() + ":OUTWARD", createLinked.get("field.linkEndConfigId"));
        assertEquals(targetBlocks.getId() + ":INWARD", createLinked.get("scopeDestination-linkEnd"));
        // The sub-function list is stored as a JSON string, so it is parsed to reach the field ids
        // inside the first entry's config object.
        JSONObject subFunction = (JSONObject) ((JSONObject) ((List<?>) new JSONParser().parse(createLinked.get("subFunctions"))).get(0)).get("config");
        assertEquals(squad.getId(), subFunction.get("sourceFieldId"));
        assertEquals(remarks.getId(), subFunction.get("destinationFieldId"));
        Map<String, String> linkedTransition = Fixture.ruleArgs(imported, LINKED_TRANSITION);
        // Only the part before "@@" is a status id: "1@@3" becomes "20001@@3" through the Status
        // mapping of "1" to "20001", and "3" is kept.
        assertEquals("20001@@3", linkedTransition.get("status"));
        // Here `textValue` holds a resolution id: "1" maps through the Resolution lookup to "6".
        assertEquals("6", linkedTransition.get("textValue"));
        assertEquals(targetBlocks.getId() + ":OUTWARD", linkedTransition.get("linkEnd"));
        assertEquals("bob", linkedTransition.get("performTransitionAsUser-user"));
    }

    /**
     * A rule saved with params version 2.0.0 still gets the older transform on `sourceField`. The
     * field and user arguments that later versions map are left exactly as saved.
     */
    @Test
    void paramsSavedBeforeAVersionSkipTheTransformsSinceThatVersion() throws Exception {
        fixture.workflow("<post-functions>"
                + rule("function", COPY_VALUE, "jsuWorkflowParamsVersion-textValue", "2.0.0", "sourceField", team.getId(),
                        "field.copyFieldSource1", team.getId(), "runAsUser-user", "alice")
                + "</post-functions>");

        Map<String, String> copyValue = Fixture.ruleArgs(roundTrip(), COPY_VALUE);

        // `sourceField` is mapped from Team to Squad, while `field.copyFieldSource1` keeps the
        // Team id and the user stays "alice".
        assertEquals(squad.getId(), copyValue.get("sourceField"));
        assertEquals(team.getId(), copyValue.get("field.copyFieldSource1"));
        assertEquals("alice", copyValue.get("runAsUser-user"));
    }

    /** Exports the workflow and imports it into a second host, whose "Blocks" has another id. */
    private JiraWorkflow roundTrip() throws Exception {
        // Collects the references met during export; the import lookup below is built on this
        // collector.
        ExportContext export = new ExportContext();
        String snapshot = cmj.exportWorkflow(Host.get(WorkflowManager.class).getWorkflow("jira"), export);
        // The source host is stopped before the target host starts. The source fields stay usable
        // as lookup keys because only their ids are read afterwards.
        fixture.stop();
        fixture = new Fixture();
        cmj = new ConfigurationManager(fixture.host);
        squad = customField("customfield_20100", "Squad");
        remarks = customField("customfield_20101", "Remarks");
        targetBlocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        // Each `map` call pairs a source type and id with the target object that should replace
        // it; references with no entry here are not covered by this test.
        ReferenceLookup target = new ReferenceLookup(export.getReferenceCollector())
                .map(Field.class, team.getId(), squad)
                .map(Field.class, notes.getId(), remarks)
                .map(ApplicationUser.class, "alice", fixture.bob)
                .map(IssueType.class, "1", new IssueType("5", "Story", 5L, false))
                .map(Project.class, "10000", new Project(10001L, "OTHER", "Other project"))
                .map(IssueLinkType.class, String.valueOf(blocks.getId()), targetBlocks)
                .map(Status.class, "1", new Status("20001", "Backlog", 4L))
                .map(Resolution.class, "1", new Resolution("6", "Done", 6L));
        // RESTORE mode imports the snapshot as a new workflow named "imported" on the target host.
        return cmj.importWorkflow("imported", snapshot, new ImportContext(ImportMode.RESTORE, target));
    }

    /**
     * Creates a text custom field and registers it with the current host's field manager, so that
     * exported and imported rules can resolve it.
     */
    private static CustomField customField(String id, String name) {
        CustomField field = new CustomField(id, name, new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(field);
        return field;
    }
}
