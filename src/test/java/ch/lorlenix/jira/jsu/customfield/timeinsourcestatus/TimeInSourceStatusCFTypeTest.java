/*
 * Checks the time-in-source-status field. Its value is the time the issue spent in the status that
 * its latest status change left. Status changes are written straight into the change history, at
 * hours and minutes after a fixed creation time. The value is read from the field type, and the
 * view is rendered from the velocity template that the descriptor names. One test runs real
 * workflow transitions instead. Before any status change the value is null and the view is empty;
 * for the first change the time counts from the issue's creation.
 */
package ch.lorlenix.jira.jsu.customfield.timeinsourcestatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.integration.MigrationConstant;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import standin.Fixture;
import standin.Host;
import standin.Views;

class TimeInSourceStatusCFTypeTest {

    /**
     * A fixed creation instant; every status change below is placed at an offset from it.
     */
    private static final long CREATED = 1_700_000_000_000L;

    private Fixture fixture;
    private TimeInSourceStatusCFType type;
    private CustomField field;
    private MutableIssue issue;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        type = (TimeInSourceStatusCFType) fixture.host.getModule(MigrationConstant.KEY_TIME_IN_SOURCE_STATUS_CUSTOM_FIELD);
        field = new CustomField("customfield_10100", "Time in source status", type);
        issue = fixture.issue("Printer broken");
        // The creation time is what the first status change is measured from.
        issue.setCreated(new Timestamp(CREATED));
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** A status change as the host keeps it in the issue's change history. */
    private void statusChange(String from, String to, long hoursAfterCreation, long minutes) {
        long at = CREATED + TimeUnit.HOURS.toMillis(hoursAfterCreation) + TimeUnit.MINUTES.toMillis(minutes);
        Host.get(ChangeHistoryManager.class).addChangeItems(issue,
                Collections.singletonList(new ChangeItemBean("jira", "status", null, from, null, to, new Timestamp(at))));
    }

    /** The field's view as the host renders it on the issue. */
    private String view() {
        // The loop finds the customfield-type module with this field's key and takes the location
        // of its first resource; if several modules matched, the last one would win.
        NodeList resources = fixture.host.getDescriptor().getElementsByTagName("customfield-type");
        String location = null;
        for (int i = 0; i < resources.getLength(); i++) {
            Element module = (Element) resources.item(i);
            if (MigrationConstant.KEY_TIME_IN_SOURCE_STATUS_CUSTOM_FIELD.equals(module.getAttribute("key"))) {
                location = ((Element) module.getElementsByTagName("resource").item(0)).getAttribute("location");
            }
        }
        // The template gets the type's velocity parameters plus the field value under value, the
        // same inputs the host passes it.
        Map<String, Object> params = type.getVelocityParameters(issue, field, null);
        params.put("value", type.getValueFromIssue(field, issue));
        return Views.render(location, params).trim();
    }

    @Test
    void measuresTheStatusLeftByARealTransition() throws Exception {
        // An empty fragment builds the workflow with no extra rules, so transitions 11 and 21 run
        // without conditions.
        fixture.workflow("");
        MutableIssue moved = fixture.issue("Scanner broken");
        assertTrue(fixture.transition(moved, 11).getErrorMessages().isEmpty());
        // The sleep keeps the issue in the middle status for at least 50 ms, which the lower bound
        // below relies on.
        Thread.sleep(50);
        assertTrue(fixture.transition(moved, 21).getErrorMessages().isEmpty());

        Long inProgress = type.getValueFromIssue(field, moved);
        assertTrue(inProgress != null && inProgress >= 50, String.valueOf(inProgress));
    }

    @Test
    void showsTheTimeSpentInTheStatusLeftByTheLatestTransition() {
        statusChange("Open", "In Progress", 1, 0);
        statusChange("In Progress", "Open", 2, 0);
        statusChange("Open", "Done", 28, 30);

        // The latest change left Open, which the issue had entered at 2h; it left at 28h30m, so
        // the value is 26h30m, which is 95,400,000 ms.
        assertEquals(TimeUnit.MINUTES.toMillis(26 * 60 + 30), type.getValueFromIssue(field, issue));
        // 26h30m is shown with 24-hour days as 1d 2h 30m.
        assertEquals("1d 2h 30m", view());
    }

    @Test
    void countsFromTheCreationForTheFirstTransitionAndIsEmptyBefore() {
        // With no status change in the history, the value is null and the view renders empty.
        assertNull(type.getValueFromIssue(field, issue));
        assertEquals("", view());

        statusChange("Open", "In Progress", 2, 0);

        // The first change left the status the issue was created in, so the time counts from
        // creation: 2h.
        assertEquals(TimeUnit.HOURS.toMillis(2), type.getValueFromIssue(field, issue));
        assertEquals("2h", view());
    }
}
