package ch.lorlenix.jira.jsu.workflow.check.windowsdate;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * Class handling WindowsDate checks: the date of the first field must lie in a window of days that
 * starts at the date of the second field. With a window of 5 days and 10 May in the second field,
 * 10 May to 15 May pass. Only the calendar days count; the days follow Jira's default locale and
 * the JVM's time zone.
 */
public abstract class WindowsDateCheck extends AbstractCheck {

    /**
     * Descriptor arg names. WindowsDatePluginFactory stores the same keys.
     */
    public static final String DATE1_SELECTED = "date1Selected";
    public static final String DATE2_SELECTED = "date2Selected";
    /**
     * The length of the window in days, a whole number of zero or more.
     */
    public static final String WINDOWS_DAYS = "windowsDays";

    private final ApplicationProperties applicationProperties;

    public WindowsDateCheck(ApplicationProperties applicationProperties, I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
        this.applicationProperties = applicationProperties;
    }

    /**
     * Main execution method of the check. Checks that the date of the first field lies in the
     * window that starts at the date of the second field.
     *
     * @param checkMode the mode (condition, validator, function or precondition) of the check
     * @param context   the {@link CheckContext}
     * @return the result {@link CheckResult} of the check
     * @throws WorkflowException Is thrown if anything goes wrong during the check
     */
    @Override
    public CheckResult performCheck(CheckMode checkMode, CheckContext context) throws WorkflowException {
        final String date1 = context.getArgValue(DATE1_SELECTED);
        final String date2 = context.getArgValue(DATE2_SELECTED);
        final String windowsDaysValue = context.getArgValue(WINDOWS_DAYS);
        final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

        final Field field1 = getWorkflowUtils().getFieldFromKey(date1);
        final Field field2 = getWorkflowUtils().getFieldFromKey(date2);
        final CheckResult checkResult = new CheckResult();

        // As in the date compare check, a configuration that cannot be read only logs an error and
        // the untouched result reports success.
        if (field1 == null || field2 == null) {
            LOG.error("Unable to find field with ids [" + date1 + "] and [" + date2 + "]");
            return checkResult;
        }
        final int windowsDays;
        try {
            windowsDays = Integer.parseInt(StringUtils.trimToEmpty(windowsDaysValue));
        } catch (NumberFormatException e) {
            LOG.error("Invalid number of days [" + windowsDaysValue + "]");
            return checkResult;
        }
        if (windowsDays < 0) {
            LOG.error("Invalid number of days [" + windowsDaysValue + "]");
            return checkResult;
        }

        // Conditions read the original issue; every other mode reads the current one.
        final Issue issue = context.getIssue(checkMode);

        final Object objValue1 = getWorkflowUtils().getFieldValueFromIssue(issue, field1);
        final Object objValue2 = getWorkflowUtils().getFieldValueFromIssue(issue, field2);

        // Each empty date is passed to isFieldRequired separately. No comparison is made when
        // either date is empty.
        if (objValue1 == null || objValue2 == null) {
            if (objValue1 == null) {
                isFieldRequired(checkResult, issue, field1, "windowsdate-validator-view.is_required");
            }
            if (objValue2 == null) {
                isFieldRequired(checkResult, issue, field2, "windowsdate-validator-view.is_required");
            }
            return checkResult;
        }
        if (!(objValue1 instanceof Date)) {
            wrongDataErrorMessage(checkResult, field1, objValue1);
            return checkResult;
        }
        if (!(objValue2 instanceof Date)) {
            wrongDataErrorMessage(checkResult, field2, objValue2);
            return checkResult;
        }

        final Calendar day1 = toDay((Date) objValue1);
        final Calendar windowStart = toDay((Date) objValue2);
        final Calendar windowEnd = toDay((Date) objValue2);
        windowEnd.add(Calendar.DAY_OF_MONTH, windowsDays);

        // Both ends of the window belong to it.
        final boolean result = !day1.before(windowStart) && !day1.after(windowEnd);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Check field \"" + field1.getName() + "\" with value [" + objValue1 + "] in window of " + windowsDays + " days from field \"" + field2.getName() + "\" with value [" + objValue2 + "] with result " + result);
        }

        if (!result) {
            // A non-blank custom message replaces the generated text completely.
            if (StringUtils.isNotBlank(customErrorMessage)) {
                checkResult.addValidationExceptionMessage(field1, customErrorMessage);
            } else {
                final SimpleDateFormat formatter = new SimpleDateFormat(applicationProperties.getDefaultString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT), applicationProperties.getDefaultLocale());
                // The message is attached to the first field and names the second field, the
                // number of days and the first and last day of the window.
                final String msg = getI18nHelper().getText("windowsdate-validator-view.not_in_window", field1.getName(), field2.getName(), String.valueOf(windowsDays), formatter.format(windowStart.getTime()), formatter.format(windowEnd.getTime()));
                checkResult.addValidationExceptionMessage(field1, msg);
            }
        }

        return checkResult;
    }

    /**
     * The start of the calendar day of the date.
     */
    private Calendar toDay(Date date) {
        final Calendar calendar = Calendar.getInstance(applicationProperties.getDefaultLocale());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private void wrongDataErrorMessage(CheckResult checkResult, Field field, Object fieldValue) {
        final String msg = getI18nHelper().getText("windowsdate-validator-view.not_a_date", field.getName(), fieldValue.toString());
        checkResult.addValidationExceptionMessage(field, msg);
    }
}
