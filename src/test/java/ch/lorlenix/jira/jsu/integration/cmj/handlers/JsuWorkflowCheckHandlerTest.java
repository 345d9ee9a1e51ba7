/*
 * Exports a workflow whose conditions, validators and precondition function refer to users,
 * groups, roles, fields, statuses and link types, then imports it under a new name. Each exported
 * reference is mapped to a different object of the same kind. The test then reads each rule's
 * arguments by its class name and checks that each mapped reference was rewritten while unmapped
 * ones stayed as they were. References take several forms: @@-separated lists, an id with a link
 * direction, a bare field id, and a field name inside braces in a JQL query.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.Fixture.rule;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import standin.ConfigurationManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class JsuWorkflowCheckHandlerTest {

    /**
     * Rule implementation class names; ruleArgs finds a rule in the imported workflow by its
     * class.
     */
    private static final String USERS = "ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers.UserIsInAnyUsersCondition";
    private static final String GROUPS = "com.googlecode.valbezo.workflow.condition.UserIsInAnyGroupsCondition";
    private static final String ROLES = "com.googlecode.valbezo.workflow.condition.UserIsInAnyRolesCondition";
    private static final String JQL = "com.googlecode.valbezo.workflow.condition.JqlCondition";
    private static final String FIELDS_REQUIRED = "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator";
    private static final String LINKED_STATUS = "ch.lorlenix.jira.jsu.workflow.validator.linkedstatus.LinkedStatusValidator";
    private static final String DATE_COMPARE_PRECONDITION = "ch.lorlenix.jira.jsu.workflow.function.datecompare.DateComparePreconditionFunction";

    private Fixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void exportThenImportMapsTheReferencesOfConditionsValidatorsAndPreconditions() throws Exception {
        // The rules refer to team; squad is the field it is mapped to on import.
        CustomField team = customField("customfield_10100", "Team");
        CustomField squad = customField("customfield_20100", "Squad");
        IssueLinkType blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        IssueLinkType relates = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Relates", "relates to", "relates to", null);
        Host.get(CrowdService.class).addGroup(new Group("developers"));
        // Registers the role with one of the fixture's users as an actor in the fixture project.
        Host.get(ProjectRoleManager.class).addActor(new ProjectRole(10002L, "Developers"), fixture.project, fixture.alice);
        // Each rule call builds one workflow rule from its kind, its class and its argument
        // name-value pairs.
        fixture.workflow("<restrict-to><conditions type=\"AND\">"
                + rule("condition", USERS, "userKeys", "alice@@admin")
                + rule("condition", GROUPS, "hidGroupsList", "developers@@testers")
                + rule("condition", ROLES, "hidRolesList", "Developers")
                + rule("condition", JQL, "jqlQuery", "project = TEST and Team = {issue.Team}")
                + "</conditions></restrict-to><validators>"
                + rule("validator", FIELDS_REQUIRED, "hidFieldsList", team.getId() + "@@duedate")
                + rule("validator", LINKED_STATUS, "status", "1@@3", "linkEnd", blocks.getId() + ":OUTWARD")
                + "</validators><post-functions>"
                + rule("function", DATE_COMPARE_PRECONDITION, "date1Selected", team.getId(), "date2Selected", "duedate")
                + "</post-functions>");
        ConfigurationManager cmj = new ConfigurationManager(fixture.host);
        ExportContext export = new ExportContext();

        String snapshot = cmj.exportWorkflow(Host.get(WorkflowManager.class).getWorkflow("jira"), export);
        // Each map call links one exported reference, by type and key, to an object on the target
        // side. Field is mapped twice, by id for the id lists and by name for the {issue.Team}
        // form in the JQL.
        ReferenceLookup target = new ReferenceLookup(export.getReferenceCollector())
                .map(ApplicationUser.class, "alice", fixture.bob)
                .map(Group.class, "developers", new Group("engineers"))
                .map(ProjectRole.class, "Developers", new ProjectRole(10003L, "Engineers"))
                .map(Field.class, team.getId(), squad)
                .map(Field.class, "Team", squad)
                .map(Status.class, "1", new Status("20001", "Backlog", 4L))
                .map(IssueLinkType.class, String.valueOf(blocks.getId()), relates);
        // Imports as a merge under the new name imported, using the mappings above.
        JiraWorkflow imported = cmj.importWorkflow("imported", snapshot, new ImportContext(ImportMode.MERGE, target));

        // Only the mapped first entry of each @@ list changes; admin and testers are not mapped
        // and stay as they were.
        assertEquals("bob@@admin", Fixture.ruleArgs(imported, USERS).get("userKeys"));
        assertEquals("engineers@@testers", Fixture.ruleArgs(imported, GROUPS).get("hidGroupsList"));
        assertEquals("Engineers", Fixture.ruleArgs(imported, ROLES).get("hidRolesList"));
        // The field name in braces is rewritten through the Field mapping by name.
        assertEquals("project = TEST and Team = {issue.Squad}", Fixture.ruleArgs(imported, JQL).get("jqlQuery"));
        assertEquals(squad.getId() + "@@duedate", Fixture.ruleArgs(imported, FIELDS_REQUIRED).get("hidFieldsList"));
        // Status 1 becomes 20001 while status 3 is kept, and the link type id changes but the
        // :OUTWARD suffix stays.
        assertEquals("20001@@3", Fixture.ruleArgs(imported, LINKED_STATUS).get("status"));
        assertEquals(relates.getId() + ":OUTWARD", Fixture.ruleArgs(imported, LINKED_STATUS).get("linkEnd"));
        assertEquals(squad.getId(), Fixture.ruleArgs(imported, DATE_COMPARE_PRECONDITION).get("date1Selected"));
        // duedate is not mapped, so it passes through as it was.
        assertEquals("duedate", Fixture.ruleArgs(imported, DATE_COMPARE_PRECONDITION).get("date2Selected"));
    }

    /**
     * Registers a text custom field with the custom field manager so the handler can find it by id
     * during export and import.
     */
    private static CustomField customField(String id, String name) {
        CustomField field = new CustomField(id, name, new GenericTextCFType());
        Host.get(CustomFieldManager.class).addCustomField(field);
        return field;
    }
}
