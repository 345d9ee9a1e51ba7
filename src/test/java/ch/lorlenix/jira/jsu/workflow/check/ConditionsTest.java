/*
 * Installs each condition module as a restriction on transition 11 of the fixture workflow and
 * checks, for a given user and issue, whether the transition goes through. condition() builds the
 * restrict-to XML from the module's condition class and name/value arguments and installs it in
 * the fixture workflow. assertStarts then logs the user in, fires transition 11 and checks both
 * the error list and the status the issue ends in. The last test works through the editor screens
 * instead, checking that a saved condition gets a uuid that its edit screen carries back.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.WorkflowManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

/**
 * Each condition restricts the "Start" transition; with no licence the conditions still decide,
 * as passesCondition does not act on the licence state.
 */
class ConditionsTest {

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
    void userIsInAnyUsers() throws Exception {
        // The allowed user keys are joined by "@@"; alice is listed and admin is not.
        condition("userisinanyusers-condition", "userKeys", "bob@@alice");

        assertStarts(fixture.alice, true);
        assertStarts(fixture.admin, false);
    }

    @Test
    void userIsInAnyGroups() throws Exception {
        // "testers" has no members added here; alice belongs to the listed "developers" group, and
        // bob belongs to none of the listed groups.
        Host.get(CrowdService.class).addGroup(new Group("testers"));
        Host.get(CrowdService.class).addUserToGroup(new User("alice"), new Group("developers"));
        condition("userIsInAnyGroups-condition", "hidGroupsList", "testers@@developers");

        assertStarts(fixture.alice, true);
        assertStarts(fixture.bob, false);
    }

    @Test
    void userIsInAnyRoles() throws Exception {
        ProjectRoleManager roles = Host.get(ProjectRoleManager.class);
        // Roles count per project: bob holds "Users" only in project 10001, so he is refused in
        // the fixture project though "Users" is listed; no actor is added for "Administrators".
        roles.addActor(new ProjectRole(10002L, "Developers"), fixture.project, fixture.alice);
        roles.addActor(new ProjectRole(10003L, "Users"), new Project(10001L, "OTHER", "Other"), fixture.bob);
        condition("userIsInAnyRoles-condition", "hidRolesList", "Administrators@@Developers@@Users");

        assertStarts(fixture.alice, true);
        assertStarts(fixture.bob, false);
    }

    @Test
    void userIsInCustomField() throws Exception {
        CustomField reviewer = customField("customfield_10100", "Reviewer", new UserCFType());
        // With allowUserInField "true", only the user held in the field may start the transition.
        condition("userIsInCustomField-condition", "fieldsList", reviewer.getId(), "allowUserInField", "true");

        MutableIssue issue = fixture.issue("Review");
        // The value is set on this issue only; the two-argument assertStarts would create a fresh
        // issue without it.
        issue.setCustomFieldValue(reviewer, fixture.alice);
        assertStarts(issue, fixture.bob, false);
        assertStarts(issue, fixture.alice, true);
    }

    @Test
    void userIsInCustomFieldMatchesAnyUserOfTheFieldOrNone() throws Exception {
        CustomField approvers = customField("customfield_10101", "Approvers", new MultiUserCFType());
        // For a multi-user field, any user in the list passes, whatever their position in it.
        condition("userIsInCustomField-condition", "fieldsList", approvers.getId(), "allowUserInField", "true");
        MutableIssue issue = fixture.issue("Approve");
        issue.setCustomFieldValue(approvers, Arrays.asList(fixture.bob, fixture.alice));
        assertStarts(issue, fixture.admin, false);
        assertStarts(issue, fixture.alice, true);

        // Installing the condition again with "false" turns it around: users in the field are
        // refused, others pass, and an issue whose field is empty lets the user through.
        condition("userIsInCustomField-condition", "fieldsList", approvers.getId(), "allowUserInField", "false");
        issue = fixture.issue("Approve again");
        issue.setCustomFieldValue(approvers, Arrays.asList(fixture.alice, fixture.bob));
        assertStarts(issue, fixture.alice, false);
        assertStarts(issue, fixture.admin, true);
        assertStarts(fixture.issue("Nobody to approve"), fixture.alice, true);
    }

    @Test
    void valueField() throws Exception {
        // Each assertStarts creates its own issue with the given summary, so the summary alone
        // decides; with condition id 3 and string comparison, "Go" passes and "Stop" fails.
        condition("valueField-condition", "fieldsList", "summary", "conditionList", "3", "comparisonType", "string", "fieldValue", "Go");

        assertStarts(fixture.issue("Stop"), fixture.admin, false);
        assertStarts(fixture.issue("Go"), fixture.admin, true);
    }

    @Test
    void jql() throws Exception {
        // The query must find no issues; the first check passes because its issue is summarised
        // "Task of admin", and once an issue summarised "Blocker" exists the transition is
        // refused.
        condition("jql-condition", "jqlQuery", "project = TEST AND summary ~ Blocker", "issuesComparison", "MUST_NOT_FIND_ISSUES");

        assertStarts(fixture.admin, true);
        fixture.issue("Blocker");
        assertStarts(fixture.admin, false);
    }

    @Test
    void jqlComparesTheCountWithTheCondition() throws Exception {
        // With PARTICULAR_ISSUES, the number of issues the query finds is compared with fieldValue
        // 2 under condition id 1: a count of 2 is refused and a count of 3 passes.
        condition("jql-condition", "jqlQuery", "project = TEST", "issuesComparison", "PARTICULAR_ISSUES",
                "conditionValue", "1", "fieldValue", "2");

        MutableIssue first = fixture.issue("First");
        fixture.issue("Second");
        // The count covers every issue in project TEST, not just the issue being moved, so adding
        // a third issue changes the outcome for the first.
        assertStarts(first, fixture.admin, false);
        fixture.issue("Third");
        assertStarts(first, fixture.admin, true);
    }

    @Test
    void statusChange() throws Exception {
        // The condition takes no arguments; with the workflow as installed the transition is
        // allowed.
        condition("statusChange-condition");
        assertStarts(fixture.admin, true);

        // Once action 11's unconditional result is pointed at step 1, the condition refuses the
        // transition.
        Host.get(WorkflowManager.class).getWorkflow("jira").getDescriptor().getAction(11).getUnconditionalResult().setStep(1);
        assertStarts(fixture.admin, false);
    }

    @Test
    void aConditionSavedFromItsInputScreenGetsAUuidThatTheEditScreenKeeps() {
        Map<String, Object> form = new HashMap<>();
        // Collects each hidden input of the input screen as a form value, each held in a
        // one-element String array.
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\">")
                .matcher(WorkflowEditor.input("userisinanyusers-condition"));
        while (hidden.find()) {
            form.put(hidden.group(1), new String[] {hidden.group(2)});
        }
        form.put("users", new String[] {"alice"});
        // save returns the stored arguments, and the uuid is one of them.
        String uuid = (String) WorkflowEditor.save("userisinanyusers-condition", form).get("uuid");

        assertFalse(uuid == null || uuid.isEmpty(), "uuid '" + uuid + "'");
        // Given the stored uuid, the edit screen must render it back in its hidden uuid field.
        String edit = WorkflowEditor.edit("userisinanyusers-condition", Map.of("userKeys", "alice", "uuid", uuid));
        assertTrue(edit.contains("name=\"uuid\" value=\"" + uuid + "\""), edit);
    }

    private void condition(String moduleKey, String... args) throws Exception {
        // The class name comes from the host's condition-class instance for the module, so the
        // workflow loads that same class.
        StringBuilder xml = new StringBuilder("<restrict-to><conditions><condition type=\"class\"><arg name=\"class.name\">")
                .append(fixture.host.getModule(moduleKey + "/condition-class").getClass().getName()).append("</arg>");
        // Arguments come as name/value pairs; an odd count makes args[i + 1] throw
        // ArrayIndexOutOfBoundsException. Values are wrapped in CDATA so characters that are
        // special in XML pass unescaped.
        for (int i = 0; i < args.length; i += 2) {
            xml.append("<arg name=\"").append(args[i]).append("\"><![CDATA[").append(args[i + 1]).append("]]></arg>");
        }
        // A later call takes effect over an earlier one, as the multi-user test relies on when it
        // installs the condition a second time.
        fixture.workflow(xml.append("</condition></conditions></restrict-to>").toString());
    }

    private CustomField customField(String id, String name, CustomFieldType<?, ?> type) {
        CustomField customField = new CustomField(id, name, type);
        Host.get(CustomFieldManager.class).addCustomField(customField);
        return customField;
    }

    /**
     * Creates a fresh issue named after the user for each call.
     */
    private void assertStarts(ApplicationUser user, boolean allowed) throws Exception {
        assertStarts(fixture.issue("Task of " + user.getName()), user, allowed);
    }

    private void assertStarts(MutableIssue issue, ApplicationUser user, boolean allowed) {
        fixture.login(user);
        // Transition 11 is "Start": when allowed there are no errors and the issue moves to in
        // progress; when refused there is exactly one "Action 11 is invalid" message and the issue
        // stays open.
        ErrorCollection errors = fixture.transition(issue, 11);
        assertEquals(allowed ? "[]" : "[Action 11 is invalid]", errors.getErrorMessages().toString(), user.getName());
        assertEquals(allowed ? fixture.inProgress.getId() : fixture.open.getId(), issue.getStatusId(), user.getName());
    }
}
