/*
 * Shared base for date comparison checks. It holds the application properties and the condition
 * checker factory, and compares two dates through a checker chosen by the condition and by whether
 * time of day counts. It also turns failures into localized validation messages on a CheckResult.
 * Subclasses read field values, call compareDates, and call generateErrorMessage on a false
 * result, while invalidExpression and wrongDataErrorMessage report input that can't be compared.
 */
package ch.lorlenix.jira.jsu.workflow.check.datecompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ComparisonType;
import ch.lorlenix.jira.jsu.util.condition.ConditionChecker;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDateCompareCheck extends AbstractCheck {
    private final ApplicationProperties applicationProperties;
    private final ConditionCheckerFactory conditionCheckerFactory;

    public AbstractDateCompareCheck(ApplicationProperties applicationProperties, I18nHelper i18nHelper, LicenseService licenseService, WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ConditionCheckerFactory conditionCheckerFactory, WorkflowHelper workflowHelper, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
        this.applicationProperties = applicationProperties;
        this.conditionCheckerFactory = conditionCheckerFactory;
    }

    protected ApplicationProperties getApplicationProperties() {
        return applicationProperties;
    }

    protected ConditionCheckerFactory getConditionCheckerFactory() {
        return conditionCheckerFactory;
    }

    /**
     * Reports a date expression that can't be evaluated, quoting the expression text in the
     * message attached to the date field.
     */
    protected void invalidExpression(CheckResult checkResult, Field dateField, String expression) {
        String msg = getI18nHelper().getText("dateexpressioncompare-validator-view.is_invalid", expression);
        checkResult.addValidationExceptionMessage(dateField, msg);
    }

    /**
     * fieldValue must be non-null because toString is called on it. DateCompareCheck only calls
     * this after a failed cast, which can't happen for null.
     */
    protected void wrongDataErrorMessage(CheckResult checkResult, Field field, Object fieldValue) {
        String msg = getI18nHelper().getText("datecompare-validator-view.not_a_date", field.getName(), fieldValue.toString());
        checkResult.addValidationExceptionMessage(field, msg);
    }

    protected boolean compareDates(Date date1, Date date2, boolean includeTime, ConditionType condition) {

        // The comparison type decides whether time of day takes part, and the factory pairs it
        // with the condition to pick the checker.
        ComparisonType comparison = includeTime ? ConditionCheckerFactory.DATE : ConditionCheckerFactory.DATE_WITHOUT_TIME;
        ConditionChecker checker = conditionCheckerFactory.getChecker(comparison, condition);
        // The checker compares Calendar values, so both dates are wrapped in calendars that use
        // the application's default locale and the JVM default time zone.
        Calendar calDate1 = Calendar.getInstance(applicationProperties.getDefaultLocale());
        Calendar calDate2 = Calendar.getInstance(applicationProperties.getDefaultLocale());
        calDate1.setTime(date1);
        calDate2.setTime(date2);

        return checker.checkValues(calDate1, calDate2);
    }

    protected void generateErrorMessage(CheckResult checkResult, Field field1, Object fieldValue1, String nameOrValue, Object fieldValue2, ConditionType condition, boolean includeTime, String customErrorMessage) {
        // A non-blank custom message replaces the generated text entirely, so no date formatting
        // happens.
        if (StringUtils.isNotBlank(customErrorMessage)) {
            checkResult.addValidationExceptionMessage(field1, customErrorMessage);
        } else {
            SimpleDateFormat defaultFormatter;
            SimpleDateFormat formatter;
            // The date-time or date-only picker pattern is chosen to match includeTime, so the
            // shown value has the same precision as the comparison.
            if (includeTime) {
                defaultFormatter = new SimpleDateFormat(applicationProperties.getDefaultString(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT));
                // formatter uses the application's default locale, while defaultFormatter uses the
                // JVM default locale and serves as the first fallback.
                formatter = new SimpleDateFormat(applicationProperties.getDefaultString(APKeys.JIRA_DATE_TIME_PICKER_JAVA_FORMAT), applicationProperties.getDefaultLocale());
            } else {
                defaultFormatter = new SimpleDateFormat(applicationProperties.getDefaultString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT));
                formatter = new SimpleDateFormat(applicationProperties.getDefaultString(APKeys.JIRA_DATE_PICKER_JAVA_FORMAT), applicationProperties.getDefaultLocale());
            }
            String errorMsg;
            try {
                // Only the second value appears in the message, in parentheses.
                // SimpleDateFormat.format throws IllegalArgumentException for values that are
                // neither Date nor Number, which leads to the fallbacks.
                errorMsg = " ( " + formatter.format(fieldValue2) + " )";
            } catch (IllegalArgumentException e) {
                // value could not be formatted, retry with the formatter without locale
                try {
                    errorMsg = " ( " + defaultFormatter.format(fieldValue2) + " )";
                } catch (Exception e1) {
                    // fallback to simple toString()
                    errorMsg = " ( " + fieldValue2 + " )";
                }
            }

            // A null nameOrValue becomes an empty string, and the condition is shown through its
            // localized display text.
            String msg = getI18nHelper().getText("datecompare-validator-view.is_not", field1.getName(), getI18nHelper().getText(condition.getDisplayTextKey()), nameOrValue == null ? "" : nameOrValue, errorMsg);
            checkResult.addValidationExceptionMessage(field1, msg);
        }
    }
}
