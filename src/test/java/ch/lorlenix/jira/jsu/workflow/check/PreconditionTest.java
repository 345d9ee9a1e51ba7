/*
 * Tests the user-in-any-users precondition function in three ways: as a post-function without a
 * licence, where the transition is refused; run directly, where its result combines with the
 * previous precondition result under each mode and under negation; and through the editor, from
 * input form to stored arguments to the view and edit screens. precondition() seeds the previous
 * result or leaves it absent, sets the mode and negate arguments, calls the private
 * performCheckAsPrecondition by reflection and reads the new result back from the same vars.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.workflow.precondition.Precondition;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.WorkflowEditor;
import standin.WorkflowEngine;

class PreconditionTest {

    /**
     * The module key used for all the editor calls and for the function class lookup.
     */
    private static final String KEY = "user-in-any-users-precondition-function";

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
    void refusesWithoutLicence() throws Exception {
        // The function sits in the post-functions with the precondition flag set and admin as its
        // only user.
        fixture.workflow("<post-functions><function type=\"class\"><arg name=\"class.name\">" + functionClass()
                + "</arg><arg name=\"precondition\">true</arg><arg name=\"userKeys\">admin</arg></function></post-functions>");

        ErrorCollection errors = fixture.transition(fixture.issue("Licensed?"), 11);

        // The licence notice is the only error message.
        assertEquals("[Missing License. Please create a Evaluation License to evaluate the JSU app.]", errors.getErrorMessages().toString());
    }

    @Test
    void combinesItsResultWithThePreviousOne() throws Exception {
        fixture.workflow("");
        MutableIssue issue = fixture.issue("Combine");

        // admin is in the user list, so the check's own result is true; alice is not, so her
        // result is false. With no previous result the outcome is the own result.
        assertEquals(true, precondition(issue, null, "AND", false, "admin"), "no previous result counts as true");
        assertEquals(true, precondition(issue, false, null, false, "admin"), "DISCARD replaces the previous result");
        assertEquals(true, precondition(issue, false, "and", false, "admin"), "an unknown mode discards");
        assertEquals(false, precondition(issue, true, "DISCARD", true, "admin"), "negated");
        // false AND true gives false.
        assertEquals(false, precondition(issue, false, "AND", false, "admin"));
        // true AND alice's false gives false.
        assertEquals(false, precondition(issue, true, "AND", false, "alice"));
        // alice's false is negated to true, then true AND true gives true.
        assertEquals(true, precondition(issue, true, "AND", true, "alice"), "negated before combining");
        // true OR false gives true; the next line, false OR false, gives false.
        assertEquals(true, precondition(issue, true, "OR", false, "alice"));
        assertEquals(false, precondition(issue, false, "OR", false, "alice"));
        // false OR admin's true gives true.
        assertEquals(true, precondition(issue, false, "OR", false, "admin"));
    }

    @Test
    void configureRoundTrip() {
        // The input screen has a users field, preselects DISCARD as the mode and offers the negate
        // checkbox.
        String input = WorkflowEditor.input(KEY);
        assertTrue(input.contains("name=\"users\""), input);
        assertTrue(input.contains("<option value=\"DISCARD\" selected=\"selected\">"), input);
        assertTrue(input.contains("name=\"preconditionNegateResult-booleanValue\""), input);

        Map<String, Object> form = new HashMap<>();
        // " alice, ,bob, nobody" is saved as "alice@@bob": entries are trimmed, the empty entry
        // and the unknown user "nobody" are dropped, and the rest are joined by "@@".
        form.put("users", new String[] {" alice, ,bob, nobody"});
        form.put("preconditionMode-textValue", new String[] {"OR"});
        form.put("preconditionNegateResult-booleanValue", new String[] {"true"});
        @SuppressWarnings("unchecked")
        Map<String, String> args = (Map<String, String>) WorkflowEditor.save(KEY, form);

        assertEquals("alice@@bob", args.get("userKeys"));
        assertEquals("OR", args.get("preconditionMode-textValue"));
        assertEquals("true", args.get("preconditionNegateResult-booleanValue"));
        // save adds the precondition marker though the form did not contain it.
        assertEquals("true", args.get(Precondition.PRECONDITION));

        String view = WorkflowEditor.view(KEY, args);
        // The view lists each user as a bold display name followed by the key in brackets.
        assertTrue(view.contains("<b>Alice</b> (alice) <b>Bob</b> (bob)"), view);
        assertTrue(view.contains("<b>OR with the previous result</b>, result negated"), view);
        // Without a licence the view opens with the licence notice.
        assertTrue(view.startsWith("<p>Missing License."), view);
        // The edit screen renders the stored keys back separated by ", ", with a trailing
        // separator.
        assertTrue(WorkflowEditor.edit(KEY, args).contains("value=\"alice, bob, \""));
    }

    /**
     * A null previous result leaves the result key absent from the vars.
     */
    private Boolean precondition(MutableIssue issue, Boolean previous, String mode, boolean negate, String userKeys) throws Exception {
        Map<String, Object> vars = WorkflowEngine.transientVars(issue, fixture.admin, 11, new HashMap<>());
        if (previous != null) {
            vars.put(Precondition.PRECONDITION_RESULT_VALUE, previous);
        }
        Map<String, String> args = new HashMap<>();
        args.put(Precondition.PRECONDITION, "true");
        args.put("userKeys", userKeys);
        if (mode != null) {
            args.put("preconditionMode-textValue", mode);
        }
        args.put("preconditionNegateResult-booleanValue", String.valueOf(negate));

        Method performCheckAsPrecondition = AbstractCheck.class.getDeclaredMethod("performCheckAsPrecondition", CheckMode.class, CheckContext.class);
        performCheckAsPrecondition.setAccessible(true);
        // The module instance itself is called, not a workflow transition.
        performCheckAsPrecondition.invoke(fixture.host.getModule(KEY + "/function-class"), CheckMode.PRECONDITION_FUNCTION,
                new CheckContext(vars, args, null));
        return (Boolean) vars.get(Precondition.PRECONDITION_RESULT_VALUE);
    }

    private String functionClass() {
        return fixture.host.getModule(KEY + "/function-class").getClass().getName();
    }
}
