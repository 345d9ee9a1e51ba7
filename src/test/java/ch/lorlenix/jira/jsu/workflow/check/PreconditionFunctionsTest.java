/*
 * Runs the check of each precondition function directly, in precondition mode, against an issue
 * set up so every rule fails, and reads the stored outcome from the transient vars, both plain and
 * negated. precondition() reaches the private performCheckAsPrecondition by reflection, seeds the
 * previous result as true and collects the rule's name/value arguments. Each rule in the map must
 * store false, and true once the negate flag is added.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.lorlenix.jira.jsu.workflow.precondition.Precondition;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEngine;

class PreconditionFunctionsTest {

    private Fixture fixture;
    private MutableIssue issue;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // An empty workflow body; each check here is called directly rather than through a
        // transition.
        fixture.workflow("");
        issue = fixture.issue("Fix the build");
        // The due date is one day before creation, so the date comparisons with condition 1 fail,
        // and so does the window check.
        issue.setCreated(Timestamp.valueOf("2026-01-10 09:00:00"));
        issue.setDueDate(Timestamp.valueOf("2026-01-09 09:00:00"));
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void eachPreconditionFunctionStoresTheResultOfItsCheck() throws Exception {
        IssueLinkType blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        // An outward "blocks" link to a new issue that is not in status 10001, so the
        // linked-status rule fails.
        Host.get(IssueLinkManager.class).createIssueLink(issue.getId(), fixture.issue("Deploy").getId(), blocks.getId(), 1L, fixture.admin);
        Map<String, String[]> failing = new LinkedHashMap<>();
        failing.put("dateCompare", new String[] {"date1Selected", "duedate", "date2Selected", "created", "conditionSelected", "1"});
        failing.put("dateExpressionCompare", new String[] {"dateFieldSelected", "duedate", "expressionSelected", "created", "conditionSelected", "1"});
        failing.put("windowsDate", new String[] {"date1Selected", "duedate", "date2Selected", "created", "windowsDays", "3"});
        // The environment field is never set, so the required-fields rule fails.
        failing.put("fieldsRequired", new String[] {"hidFieldsList", "environment"});
        // "Fix the build" contains no digit, so the pattern fails.
        failing.put("regexpField", new String[] {"fieldSelected", "summary", "expressionSelected", "[0-9]+"});
        // The link end is given as the link type id, a colon, then the direction.
        failing.put("linkedStatus", new String[] {"linkEnd", blocks.getId() + ":OUTWARD", "status", "10001"});

        // The LinkedHashMap keeps insertion order, so the rules run and report in the order
        // listed.
        for (Map.Entry<String, String[]> precondition : failing.entrySet()) {
            assertEquals(false, precondition(precondition.getKey(), precondition.getValue()), precondition.getKey());
            // The negate flag turns each false result into true.
            assertEquals(true, precondition(precondition.getKey(), with(precondition.getValue(), "preconditionNegateResult-booleanValue", "true")),
                    precondition.getKey() + " negated");
        }
    }

    private Object precondition(String rule, String... keysAndValues) throws Exception {
        // The module key is the rule name plus "-precondition-function/function-class".
        AbstractCheck function = (AbstractCheck) fixture.host.getModule(rule + "-precondition-function/function-class");
        Map<String, Object> transientVars = WorkflowEngine.transientVars(issue, fixture.admin, 11, new HashMap<>());
        // With the previous result seeded as true, the stored value is false only when this
        // check's own result is false, whether the previous result is discarded or combined with
        // AND.
        transientVars.put(Precondition.PRECONDITION_RESULT_VALUE, true);
        Map<String, String> args = new HashMap<>();
        // Marks the function as running as a precondition.
        args.put(Precondition.PRECONDITION, "true");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Method asPrecondition = AbstractCheck.class.getDeclaredMethod("performCheckAsPrecondition", CheckMode.class, CheckContext.class);
        asPrecondition.setAccessible(true);
        asPrecondition.invoke(function, CheckMode.PRECONDITION_FUNCTION, new CheckContext(transientVars, args, null));
        return transientVars.get(Precondition.PRECONDITION_RESULT_VALUE);
    }

    private static String[] with(String[] keysAndValues, String key, String value) {
        // copyOf pads the array with two nulls, which the next two lines fill with the extra key
        // and value.
        String[] more = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
        more[keysAndValues.length] = key;
        more[keysAndValues.length + 1] = value;
        return more;
    }
}
