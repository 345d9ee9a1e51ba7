/*
 * Tests the field helper that sets issue fields from strings, for a select custom field, the
 * assignee and the summary, and its refusal of values or fields it cannot set. Each test gets a
 * fresh fixture and a helper taken from the host, and reads the results back from the issue or
 * through the same helper.
 */
package ch.lorlenix.jira.jsu.util.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class WorkflowUtilsTest {

    private Fixture fixture;
    private WorkflowUtils workflowUtils;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        workflowUtils = fixture.host.getBean(WorkflowUtils.class);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void turnsAStringIntoTheValueOfTheField() throws Exception {
        // The field is registered before anything is set, and the "Red" option is created under
        // its config, so the string "Red" can resolve to that Option.
        CustomField select = new CustomField("customfield_10100", "Colour", new SelectCFType());
        Host.get(CustomFieldManager.class).addCustomField(select);
        Option red = Host.get(OptionsManager.class).createOption(select.getRelevantConfig((Issue) null), null, 1L, "Red");
        MutableIssue issue = fixture.issue("first");
        DefaultIssueChangeHolder holder = new DefaultIssueChangeHolder();

        // One change holder is shared by all three calls; the last assert shows it ends with a
        // single item, the custom field change.
        workflowUtils.setFieldValue(fixture.admin, issue, "customfield_10100", "Red", holder);
        // The user name "alice" is resolved to the user object, which becomes the assignee.
        workflowUtils.setFieldValue(fixture.admin, issue, "assignee", "alice", holder);
        workflowUtils.setFieldValue(fixture.admin, issue, "summary", "second", holder);

        // The stored value of the select field is the Option object, not the string "Red".
        assertEquals(red, workflowUtils.getFieldValueFromIssue(issue, select));
        assertEquals(fixture.alice, issue.getAssignee());
        assertEquals("second", workflowUtils.getFieldValueFromIssue(issue, workflowUtils.getFieldFromKey("summary")));
        assertEquals(1, holder.getChangeItems().size(), "the custom field change is recorded");
    }

    @Test
    void refusesWhatCannotBeSet() throws Exception {
        MutableIssue issue = fixture.issue("first");

        // An unknown user name, the status field and an unknown custom field id each throw
        // IllegalArgumentException; no change holder is given in any of the three calls.
        assertThrows(IllegalArgumentException.class, () -> workflowUtils.setFieldValue(fixture.admin, issue, "assignee", "nobody", null));
        assertThrows(IllegalArgumentException.class, () -> workflowUtils.setFieldValue(fixture.admin, issue, "status", "Done", null));
        assertThrows(IllegalArgumentException.class, () -> workflowUtils.setFieldValue(fixture.admin, issue, "customfield_99999", "x", null));
    }
}
