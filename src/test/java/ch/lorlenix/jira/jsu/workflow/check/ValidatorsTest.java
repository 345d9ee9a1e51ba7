/*
 * Tests each validator module run directly in validator mode against one issue created at 09:00,
 * along with the licence refusal when a validator sits in the workflow, the placement of messages
 * on screen fields or above the screen, and precondition-aware skipping. check() looks up the
 * module's validator class and runs it with a context built from name/value arguments and the
 * shared params map, which the engine turns into transient vars for transition 11. message()
 * asserts the failure and joins the on-screen messages with " | ". The English default locale
 * fixes the language and format of dates in the messages.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.util.ValidatorErrorsBuilder;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEngine;

class ValidatorsTest {

    /**
     * Creation time used by the date checks, and later as the override value for the due date.
     */
    private static final Timestamp CREATED = Timestamp.valueOf("2026-01-10 09:00:00");

    private Fixture fixture;
    private MutableIssue issue;
    /**
     * Extra transition inputs such as a comment or a previous precondition result; context()
     * passes them into the transient vars. JUnit creates a new instance per test, so the map
     * starts empty each time.
     */
    private final Map<String, Object> params = new HashMap<>();

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // The locale is set before the issue is created and any message is formatted.
        Host.get(ApplicationProperties.class).setDefaultLocale(Locale.ENGLISH);
        fixture.workflow("");
        issue = fixture.issue("Fix the build");
        issue.setCreated(CREATED);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void aValidatorRefusesTheTransitionWithoutLicence() throws Exception {
        // Without a licence the transition gets only the licence message and the issue stays open,
        // whatever the validator would decide.
        fixture.workflow("<validators><validator type=\"class\">"
                + "<arg name=\"class.name\">com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator</arg>"
                + "<arg name=\"hidFieldsList\">summary</arg></validator></validators>");

        ErrorCollection errors = fixture.transition(issue, 11);

        assertEquals(List.of("Missing License. Please create a Evaluation License to evaluate the JSU app."), errors.getErrorMessages());
        assertSame(fixture.open, issue.getStatus());
    }

    @Test
    void dateCompareComparesTheDatesOfTwoFields() throws Exception {
        // Condition 1 means "greater than", as the message below shows; includeTimeSelected 0
        // compares whole days.
        String[] args = {"date1Selected", "duedate", "date2Selected", "created", "conditionSelected", "1", "includeTimeSelected", "0"};

        // The day after creation at 08:00 is an earlier clock time than 09:00 but a later day, so
        // it passes with the time ignored.
        issue.setDueDate(Timestamp.valueOf("2026-01-11 08:00:00"));
        assertTrue(check("dateCompare-validator", args).isSuccess());

        // The day before creation fails, and the message shows the date of the second field.
        issue.setDueDate(Timestamp.valueOf("2026-01-09 10:00:00"));
        assertEquals("Due Date is not greater than Created ( 10/Jan/26 ).", message(check("dateCompare-validator", args)));
    }

    @Test
    void dateCompareLooksAtTheTimeOnlyWhenAskedAndNeedsEmptyDatesOnlyWhenRequired() throws Exception {
        // The same day at 15:00 against 09:00: not greater when only days count, greater once the
        // time is included.
        issue.setDueDate(Timestamp.valueOf("2026-01-10 15:00:00"));
        assertFalse(check("dateCompare-validator", "date1Selected", "duedate", "date2Selected", "created", "conditionSelected", "1", "includeTimeSelected", "0").isSuccess(),
                "the same day is not greater");
        assertTrue(check("dateCompare-validator", "date1Selected", "duedate", "date2Selected", "created", "conditionSelected", "1", "includeTimeSelected", "1").isSuccess(),
                "a later time is greater");

        // An empty due date passes until the field is required in the field layout; then the check
        // reports it as required.
        issue.setDueDate(null);
        String[] args = {"date1Selected", "duedate", "date2Selected", "created", "conditionSelected", "1"};
        assertTrue(check("dateCompare-validator", args).isSuccess());
        requireInFieldLayout("duedate");
        assertEquals("Due Date is required.", message(check("dateCompare-validator", args)));
    }

    @Test
    void dateExpressionCompareComparesADateWithAnExpression() throws Exception {
        // The expression gives the creation day plus two days; a due date on the third day passes,
        // while 23:00 on the second day is the same day and fails.
        String[] args = {"dateFieldSelected", "duedate", "expressionSelected", "created + 2d", "conditionSelected", "1", "includeTimeSelected", "0"};

        issue.setDueDate(Timestamp.valueOf("2026-01-13 00:00:00"));
        assertTrue(check("dateExpressionCompare-validator", args).isSuccess());

        issue.setDueDate(Timestamp.valueOf("2026-01-12 23:00:00"));
        assertEquals("Due Date is not greater than created + 2d ( 12/Jan/26 ).", message(check("dateExpressionCompare-validator", args)));
    }

    @Test
    void dateExpressionCompareReadsUnitsSignsNowAndRefusesBadExpressions() throws Exception {
        // 09:00 plus 7 days, 2 h and 30 m gives 11:30 seven days after creation, exactly the due
        // date, and that passes with condition 3 and time included.
        issue.setDueDate(Timestamp.valueOf("2026-01-17 11:30:00"));
        assertTrue(check("dateExpressionCompare-validator", "dateFieldSelected", "duedate", "expressionSelected", "created + 1w 2h 30m",
                "conditionSelected", "3", "includeTimeSelected", "1").isSuccess(), "a week is 7 days");
        // "created-1d" needs no spaces: the day before creation, and with times ignored a due date
        // at 00:00 on that day passes.
        issue.setDueDate(Timestamp.valueOf("2026-01-09 00:00:00"));
        assertTrue(check("dateExpressionCompare-validator", "dateFieldSelected", "duedate", "expressionSelected", "created-1d",
                "conditionSelected", "3", "includeTimeSelected", "0").isSuccess());
        // "now" is read as the current time; a due date far in the past passes under condition 5.
        issue.setDueDate(Timestamp.valueOf("2000-01-01 00:00:00"));
        assertTrue(check("dateExpressionCompare-validator", "dateFieldSelected", "duedate", "expressionSelected", "now",
                "conditionSelected", "5", "includeTimeSelected", "1").isSuccess());

        // An unknown unit, a plain word and an empty expression are each refused with the same
        // message pattern.
        for (String expression : new String[] {"created + 2x", "tomorrow", ""}) {
            assertEquals("The date expression '" + expression + "' is not valid.", message(check("dateExpressionCompare-validator",
                    "dateFieldSelected", "duedate", "expressionSelected", expression, "conditionSelected", "1")));
        }
    }

    @Test
    void windowsDateChecksADateLiesInTheDaysAfterAnother() throws Exception {
        // The window runs over the 5 days after the creation date.
        String[] args = {"date1Selected", "duedate", "date2Selected", "created", "windowsDays", "5"};

        // 23:00 on the fifth day after creation is inside the window; 00:00 on the sixth day is
        // outside, and the message shows the window from the creation day to the fifth day.
        issue.setDueDate(Timestamp.valueOf("2026-01-15 23:00:00"));
        assertTrue(check("windowsDate-validator", args).isSuccess());

        issue.setDueDate(Timestamp.valueOf("2026-01-16 00:00:00"));
        assertEquals("Due Date must be within 5 day(s) after Created ( 10/Jan/26 - 15/Jan/26 ).", message(check("windowsDate-validator", args)));
    }

    @Test
    void windowsDateCountsWholeDaysFromTheStartOfTheWindow() throws Exception {
        // With 0 days the window is the creation day alone; the custom message replaces the
        // default one.
        String[] args = {"date1Selected", "duedate", "date2Selected", "created", "windowsDays", "0", "customErrorMessage-textValue", "Not today"};

        // 00:00 on the creation day is earlier than the 09:00 creation time but still inside,
        // since whole days are counted.
        issue.setDueDate(Timestamp.valueOf("2026-01-10 00:00:00"));
        assertTrue(check("windowsDate-validator", args).isSuccess(), "earlier on the first day");
        // 23:59 on the day before creation falls outside the window.
        issue.setDueDate(Timestamp.valueOf("2026-01-09 23:59:00"));
        assertEquals("Not today", message(check("windowsDate-validator", args)));
    }

    @Test
    void fieldsRequiredNeedsAValueInEachField() throws Exception {
        // Field ids joined by "@@"; "nosuchfield" produces no message, as only two come back
        // below.
        String[] args = {"hidFieldsList", "description@@comment@@nosuchfield"};

        issue.setDescription("Steps");
        // The comment is read from the transition params, not from the issue.
        params.put("comment", "Started");
        assertTrue(check("fieldsRequired-validator", args).isSuccess());

        // A description of blanks only counts as empty.
        issue.setDescription("  ");
        params.remove("comment");
        CheckResult result = check("fieldsRequired-validator", args);
        assertEquals("Description is required. | Comment is required.", message(result));
        // Each message also carries a second form for a field that is not on the transition
        // screen.
        assertEquals("Description is required, but it is not on the screen of this transition.",
                result.getValidationExceptionMessages().get(0).getMessageIfHidden());
    }

    @Test
    void aFailedValidatorPutsItsMessageOnTheScreenFieldOrAboveTheScreen() throws Exception {
        // The workflow meta ties the transition to screen 10, which holds only the description
        // field.
        fixture.workflow("<meta name=\"jira.fieldscreen.id\">10</meta>");
        FieldScreen screen = new FieldScreen(10L, "Start screen");
        screen.addField("description");
        Host.get(FieldScreenManager.class).addFieldScreen(screen);
        AbstractCheck validator = (AbstractCheck) fixture.host.getModule("fieldsRequired-validator/validator-class");
        CheckContext context = context("hidFieldsList", "description@@duedate");
        CheckResult result = validator.performCheck(CheckMode.VALIDATOR, context);

        Method errorsBuilder = AbstractCheck.class.getDeclaredMethod("createValidatorErrorsBuilder", CheckMode.class, CheckContext.class, CheckResult.class, boolean.class);
        errorsBuilder.setAccessible(true);
        ValidatorErrorsBuilder builder = (ValidatorErrorsBuilder) errorsBuilder.invoke(validator, CheckMode.VALIDATOR, context, result, false);
        // process throws InvalidInputException carrying the collected errors.
        InvalidInputException errors = assertThrows(InvalidInputException.class, builder::process);

        // The description is on the screen, so its error is keyed by field id; the due date is
        // not, so it becomes a generic error in its hidden-field form.
        assertEquals(Map.of("description", "Description is required."), errors.getErrors());
        assertEquals(List.of("Due Date is required, but it is not on the screen of this transition."), errors.getGenericErrors());
    }

    @Test
    void aValidatorBehindAPreconditionRunsOnlyWhenThePreconditionMatches() throws Exception {
        AbstractCheck validator = (AbstractCheck) fixture.host.getModule("fieldsRequired-validator/validator-class");
        Method preconditionAware = AbstractCheck.class.getDeclaredMethod("performCheckAsPreconditionAware", CheckMode.class, CheckContext.class);
        preconditionAware.setAccessible(true);
        // The previous precondition result is false; mode "TRUE" runs the check only on a true
        // result, and mode "FALSE" only on a false one.
        params.put("ch.lorlenix.jira.jsu.workflow.precondition.result.value", false);

        CheckResult skipped = (CheckResult) preconditionAware.invoke(validator, CheckMode.VALIDATOR,
                context("hidFieldsList", "description", "preconditionAwareFunctionMode-textValue", "TRUE"));
        CheckResult run = (CheckResult) preconditionAware.invoke(validator, CheckMode.VALIDATOR,
                context("hidFieldsList", "description", "preconditionAwareFunctionMode-textValue", "FALSE"));

        // The skipped check returns no messages, while the one that runs fails because the
        // description is empty.
        assertFalse(skipped.hasValidationExceptionMessages());
        assertEquals("Description is required.", message(run));
    }

    @Test
    void regexpFieldMatchesTheValueOfAField() throws Exception {
        // The summary "Fix the build" starts with a capital letter and the whole value matches.
        String[] args = {"fieldSelected", "summary", "expressionSelected", "[A-Z].*"};

        assertTrue(check("regexpField-validator", args).isSuccess());

        // In lower case it fails, and the message quotes the value.
        issue.setSummary("fix the build");
        assertEquals("The value 'fix the build' of Summary does not match the regular expression '[A-Z].*'.", message(check("regexpField-validator", args)));
    }

    @Test
    void regexpFieldSplitsLinesOnRequestAndTestsAnEmptyValueAsEmptyText() throws Exception {
        // With splitNewline, lines split on \r\n or \n are tested one by one; only "line three" is
        // reported, so the empty line gives no message.
        issue.setDescription("Line one\r\nLine two\n\nline three");
        assertEquals("The value 'line three' of Description does not match the regular expression 'Line \\w+'.",
                message(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", "Line \\w+", "splitNewline", "true")));
        issue.setDescription("Line one\nLine two");
        assertTrue(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", "Line \\w+", "splitNewline", "true").isSuccess());
        // Without splitting, the two-line value fails, since "Line \w+" cannot cover the newline.
        assertFalse(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", "Line \\w+").isSuccess());
        assertTrue(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", "(?m)^Line two$").isSuccess(),
                "in multi-line mode a match must end at the end of the value");

        // A null description is tested as empty text: ".*" matches it and ".+" does not.
        issue.setDescription(null);
        assertTrue(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", ".*").isSuccess());
        assertFalse(check("regexpField-validator", "fieldSelected", "description", "expressionSelected", ".+").isSuccess());
    }

    @Test
    void linkedStatusNeedsTheLinkedIssuesInTheGivenStatuses() throws Exception {
        // An outward "blocks" link from the test issue to a new, open issue.
        IssueLinkType blocks = Host.get(IssueLinkTypeManager.class).createIssueLinkType("Blocks", "blocks", "is blocked by", null);
        MutableIssue blocked = fixture.issue("Deploy");
        Host.get(IssueLinkManager.class).createIssueLink(issue.getId(), blocked.getId(), blocks.getId(), 1L, fixture.admin);
        // Statuses are joined by "@@"; the message names them In Progress and Done.
        String[] args = {"linkEnd", blocks.getId() + ":OUTWARD", "status", "3@@10001"};

        // This failure is thrown as InvalidInputException rather than returned in the result.
        InvalidInputException refused = assertThrows(InvalidInputException.class, () -> check("linkedStatus-validator", args));
        assertEquals(List.of("All issues which are linked as 'blocks' must have one of the following statuses: In Progress, Done."), refused.getGenericErrors());

        // Once the linked issue is Done, the check passes.
        blocked.setStatus(fixture.done);
        assertTrue(check("linkedStatus-validator", args).isSuccess());
    }

    @Test
    void linkedStatusChecksSubTasksAndGivesWayToAValueInTheOverrideField() throws Exception {
        // The sub-task is built by hand with parent, project, sub-task type and open status, then
        // created through the issue manager.
        MutableIssue subTask = new MutableIssue();
        subTask.setParentId(issue.getId());
        subTask.setProjectId(fixture.project.getId());
        subTask.setIssueTypeId(fixture.subTask.getId());
        subTask.setSummary("Part");
        subTask.setStatus(fixture.open);
        Host.get(IssueManager.class).createIssueObject(fixture.admin, Map.of("issue", subTask));
        // Scope PARENT with target SUB_TASK checks the issue's sub-tasks for status 10001;
        // "duedate" is the override field.
        String[] args = {"scopeType", "PARENT", "destination-scopeTarget", "SUB_TASK", "status", "10001", "field", "duedate"};

        InvalidInputException refused = assertThrows(InvalidInputException.class, () -> check("linkedStatus-validator", args));
        assertEquals(List.of("All issues which are linked as 'Sub-Tasks' must have one of the following statuses: Done. "
                + "You can override this check, by setting a value to Due Date."), refused.getGenericErrors());

        // Any value in the due date lets the check pass even though the sub-task is still open.
        issue.setDueDate(CREATED);
        assertTrue(check("linkedStatus-validator", args).isSuccess());
    }

    private CheckResult check(String validatorKey, String... args) throws WorkflowException {
        // The module key plus "/validator-class" gives the validator instance.
        Check validator = (Check) fixture.host.getModule(validatorKey + "/validator-class");
        return validator.performCheck(CheckMode.VALIDATOR, context(args));
    }

    /**
     * Pairs of name and value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private CheckContext context(String... keysAndValues) throws WorkflowException {
        Map<String, String> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            args.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // params is passed on each call, so changes made to it in a test take effect in the next
        // check.
        return new CheckContext(WorkflowEngine.transientVars(issue, fixture.admin, 11, params), args, null);
    }

    private void requireInFieldLayout(String fieldId) {
        OrderableField<?> field = (OrderableField<?>) Host.get(FieldManager.class).getField(fieldId);
        // Marks the field as required in this issue's field layout, which makes dateCompare report
        // an empty date.
        Host.get(FieldLayoutManager.class).getFieldLayout(issue).getFieldLayoutItem(field).setRequired(true);
    }

    private static String message(CheckResult result) {
        // Asserts the failure first, so a passing check cannot yield an empty message by mistake.
        assertFalse(result.isSuccess(), "the check fails");
        return result.getValidationExceptionMessages().stream().map(ValidationExceptionMessage::getMessageIfOnScreen).collect(Collectors.joining(" | "));
    }
}
