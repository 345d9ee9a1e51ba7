package ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;
import ch.lorlenix.jira.jsu.workflow.check.datecompare.AbstractDateCompareCheck;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class handling DateExpressionCompare checks: the date of one field is compared with the date a
 * date expression gives.
 * <p>
 * A date expression is "now" or the id of a date field, optionally followed by "+" or "-" and a
 * duration in weeks, days, hours and minutes, for example "now", "now + 2d 4h" or "duedate - 1w".
 * A week has 7 days and a day 24 hours: the units are calendar units, not the working time of time
 * tracking.
 */
public abstract class DateExpressionCompareCheck extends AbstractDateCompareCheck {

    /** The keyword of an expression that starts at the current time. */
    public static final String NOW = "now";

    /**
     * Groups: 1 the start ("now" or a field id), 2 the sign, 3 the duration. A field id holds no
     * "-", so "duedate-1d" splits at the sign. Amounts have at most six digits, so they fit an int.
     */
    private static final Pattern PATTERN_EXPRESSION = Pattern.compile(
            "^\\s*([A-Za-z_][\\w.]*)\\s*(?:([+-])\\s*((?:\\d{1,6}\\s*[wdhm]\\s*)+))?$", Pattern.CASE_INSENSITIVE);

    /** One part of a duration, for example "2d". */
    private static final Pattern PATTERN_DURATION_PART = Pattern.compile("(\\d{1,6})\\s*([wdhm])", Pattern.CASE_INSENSITIVE);

    public DateExpressionCompareCheck(ApplicationProperties applicationProperties, I18nHelper i18nHelper, LicenseService licenseService, WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ConditionCheckerFactory conditionCheckerFactory, WorkflowHelper workflowHelper, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(applicationProperties, i18nHelper, licenseService, workflowUtils, fieldCollectionsUtils, conditionCheckerFactory, workflowHelper, analyticsService, pluginInfo);
    }

    /**
     * Main execution method of the check. Compares the date value of the configured field with the
     * date of the configured expression, with the configured condition.
     *
     * @param checkMode the mode (condition, validator, function or precondition) of the check
     * @param context   the {@link CheckContext}
     * @return the result {@link CheckResult} of the check
     * @throws WorkflowException Is thrown if anything goes wrong during the check
     */
    @Override
    public CheckResult performCheck(CheckMode checkMode, CheckContext context) throws WorkflowException {
        // Only the exact string "1" in includeTimeSelected turns on the time comparison.
        final String dateFieldId = context.getArgValue("dateFieldSelected");
        final String expression = context.getArgValue("expressionSelected");
        final String conditionId = context.getArgValue("conditionSelected");
        final String includeTimeValue = context.getArgValue("includeTimeSelected");
        final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

        final Field dateField = getWorkflowUtils().getFieldFromKey(dateFieldId);
        final CheckResult checkResult = new CheckResult();

        // An unknown field only logs an error; the untouched result reports success.
        if (dateField == null) {
            LOG.error("Unable to find field with id [" + dateFieldId + "]");
            return checkResult;
        }

        Issue issue = context.getIssue(checkMode);

        Object dateValue = getWorkflowUtils().getFieldValueFromIssue(issue, dateField);
        if (dateValue == null) {
            isFieldRequired(checkResult, issue, dateField, "datecompare-validator-view.is_required");
            return checkResult;
        }
        if (!(dateValue instanceof Date)) {
            wrongDataErrorMessage(checkResult, dateField, dateValue);
            return checkResult;
        }

        final Matcher matcher = expression != null ? PATTERN_EXPRESSION.matcher(expression) : null;
        if (matcher == null || !matcher.matches()) {
            invalidExpression(checkResult, dateField, expression);
            return checkResult;
        }

        // The start of the expression: the current time, or the date in the named field.
        final String start = matcher.group(1);
        final Date startDate;
        if (NOW.equalsIgnoreCase(start)) {
            startDate = new Date();
        } else {
            Field startField = getWorkflowUtils().getFieldFromKey(start);
            if (startField == null) {
                invalidExpression(checkResult, dateField, expression);
                return checkResult;
            }
            Object startValue = getWorkflowUtils().getFieldValueFromIssue(issue, startField);
            // An empty field in the expression is handled as an empty second date in DateCompareCheck.
            if (startValue == null) {
                isFieldRequired(checkResult, issue, startField, "datecompare-validator-view.is_required");
                return checkResult;
            }
            if (!(startValue instanceof Date)) {
                wrongDataErrorMessage(checkResult, startField, startValue);
                return checkResult;
            }
            startDate = (Date) startValue;
        }

        final Date expressionDate = addDuration(startDate, matcher.group(2), matcher.group(3));

        ConditionType condition = getConditionCheckerFactory().findConditionById(conditionId);

        boolean includeTime = "1".equals(includeTimeValue);
        // A false result means the field's date does not satisfy the condition against the date of
        // the expression.
        boolean result = compareDates((Date) dateValue, expressionDate, includeTime, condition);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Compare field \"" + dateField.getName() + "\" and expression \"" + expression + "\" with values [" + dateValue + "] and [" + expressionDate + "] with result " + result);
        }

        if (!result) {
            // The message is attached to the field and names the expression.
            generateErrorMessage(checkResult, dateField, dateValue, expression, expressionDate, condition, includeTime, customErrorMessage);
        }

        return checkResult;
    }

    /**
     * Adds (sign "+") or subtracts (sign "-") the duration to the date. Without a sign the date is
     * returned unchanged.
     */
    private Date addDuration(Date date, String sign, String duration) {
        if (sign == null) {
            return date;
        }
        final int factor = "-".equals(sign) ? -1 : 1;
        final Calendar calendar = Calendar.getInstance(getApplicationProperties().getDefaultLocale());
        calendar.setTime(date);

        final Matcher matcher = PATTERN_DURATION_PART.matcher(duration);
        while (matcher.find()) {
            int amount = factor * Integer.parseInt(matcher.group(1));
            switch (matcher.group(2).toLowerCase()) {
                case "w":
                    calendar.add(Calendar.DAY_OF_MONTH, 7 * amount);
                    break;
                case "d":
                    calendar.add(Calendar.DAY_OF_MONTH, amount);
                    break;
                case "h":
                    calendar.add(Calendar.HOUR_OF_DAY, amount);
                    break;
                default:
                    calendar.add(Calendar.MINUTE, amount);
                    break;
            }
        }
        return calendar.getTime();
    }
}
