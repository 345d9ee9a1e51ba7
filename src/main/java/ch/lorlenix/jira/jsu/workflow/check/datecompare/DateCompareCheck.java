/*
 * Compares the dates held in two configured issue fields using a configured condition and reports
 * failures on a CheckResult. It reads the field keys and options from the check arguments,
 * resolves the fields and takes the issue chosen by the check mode. It then reports a non-date
 * value, reports empty required fields, or runs the comparison and adds an error message when it
 * fails. If a field can't be resolved, it only logs an error and returns a passing result.
 */
package ch.lorlenix.jira.jsu.workflow.check.datecompare;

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

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.util.Date;

/**
 * Class handling DateCompare checks.
 */
public abstract class DateCompareCheck extends AbstractDateCompareCheck {

    public DateCompareCheck(ApplicationProperties applicationProperties, I18nHelper i18nHelper, LicenseService licenseService, WorkflowUtils workflowUtils, FieldCollectionsUtils fieldCollectionsUtils, ConditionCheckerFactory conditionCheckerFactory, WorkflowHelper workflowHelper, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(applicationProperties, i18nHelper, licenseService, workflowUtils, fieldCollectionsUtils, conditionCheckerFactory, workflowHelper, analyticsService, pluginInfo);
    }

    /**
     * Main execution method of the check. Compares the date values of the two configured fields with the configured condition.
     *
     * @param checkMode the mode (condition, validator, function or precondition) of the check
     * @param context   the {@link CheckContext}
     * @return the result {@link CheckResult} of the check
     * @throws WorkflowException Is thrown if anything goes wrong during the check
     */
    @Override
    public CheckResult performCheck(CheckMode checkMode, CheckContext context) throws WorkflowException {
        final String date1 = context.getArgValue("date1Selected");
        final String date2 = context.getArgValue("date2Selected");
        final String conditionId = context.getArgValue("conditionSelected");
        final String includeTimeValue = context.getArgValue("includeTimeSelected");
        final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

        final Field field1 = getWorkflowUtils().getFieldFromKey(date1);
        final Field field2 = getWorkflowUtils().getFieldFromKey(date2);
        final CheckResult checkResult = new CheckResult();

        if (field1 != null && field2 != null) {
            Issue issue = context.getIssue(checkMode);

            Object objValue1 = getWorkflowUtils().getFieldValueFromIssue(issue, field1);
            Object objValue2 = getWorkflowUtils().getFieldValueFromIssue(issue, field2);
            Date objDate1;
            // A non-Date value makes the cast throw, so the message is reported and the check
            // stops without looking at the second field. A null value casts without error and is
            // handled further down.
            try {
                objDate1 = (Date) objValue1;
            } catch (ClassCastException e) {
                wrongDataErrorMessage(checkResult, field1, objValue1);
                return checkResult;
            }

            Date objDate2;
            try {
                objDate2 = (Date) objValue2;
            } catch (ClassCastException e) {
                wrongDataErrorMessage(checkResult, field2, objValue2);
                return checkResult;
            }

            // Both fields are tested before returning, so each empty field can get its own
            // required-field message. Whether a message is actually added is up to
            // isFieldRequired.
            if (objDate1 == null || objDate2 == null) {
                if (objDate1 == null) {
                    isFieldRequired(checkResult, issue, field1, "datecompare-validator-view.is_required");
                }
                if (objDate2 == null) {
                    isFieldRequired(checkResult, issue, field2, "datecompare-validator-view.is_required");
                }
                return checkResult;
            }

            ConditionType condition = getConditionCheckerFactory().findConditionById(conditionId);

            // Only the exact string "1" turns on time comparison. A missing or any other value
            // compares calendar dates only.
            boolean includeTime = "1".equals(includeTimeValue);
            boolean result = compareDates(objDate1, objDate2, includeTime, condition);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Compare field \"" + field1.getName() + "\" and field \"" + field2.getName() + "\" with values [" + objDate1 + "] and [" + objDate2 + "] with result " + result);
            }

            if (!result) {
                // The message is attached to field1 and names field2 as the compared target,
                // showing objDate2 as its value.
                generateErrorMessage(checkResult, field1, objDate1, field2.getName(), objDate2, condition, includeTime, customErrorMessage);
            }

        } else {
            LOG.error("Unable to find field with ids [" + date1 + "] and [" + date2 + "]");
        }
        return checkResult;
    }
}
