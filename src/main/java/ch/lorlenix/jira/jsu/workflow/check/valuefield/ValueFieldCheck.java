package ch.lorlenix.jira.jsu.workflow.check.valuefield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ComparisonType;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Base for value field checks. It compares the value of the configured field of the issue with
 * the configured value, using the stored condition (such as "=" or "&lt;") and comparison type
 * (string, number, date, date without time).
 */
public abstract class ValueFieldCheck extends AbstractCheck {

	private final ConditionCheckerFactory conditionCheckerFactory;
	private final FieldTypeConverter fieldTypeConverter;

	public ValueFieldCheck(final I18nHelper i18nHelper,
			final ConditionCheckerFactory conditionCheckerFactory,
			final FieldCollectionsUtils fieldCollectionsUtils,
			final FieldTypeConverter fieldTypeConverter,
			final LicenseService licenseService, final WorkflowHelper workflowHelper,
			final WorkflowUtils workflowUtils,
			final AnalyticsService analyticsService, final AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils,
				analyticsService, pluginInfo);
		this.conditionCheckerFactory = conditionCheckerFactory;
		this.fieldTypeConverter = fieldTypeConverter;
	}

	/**
	 * The field value is the left operand and the configured value the right one: with condition
	 * "&gt;", comparison number and value "3", a field holding 4 passes and one holding 3 fails. An
	 * empty field and an empty configured value both count as no value, which equals only no value.
	 */
	@Override
	public CheckResult performCheck(final CheckMode mode, final CheckContext context)
			throws WorkflowException {

		final String fieldKey = context.getArgValue(ValueFieldPluginFactory.FIELDS_LIST);
		final String conditionId = context.getArgValue(ValueFieldPluginFactory.CONDITION_LIST);
		final String comparisonId = context.getArgValue(ValueFieldPluginFactory.COMPARISON_TYPE);
		final String expectedValue = context.getArgValue(ValueFieldPluginFactory.FIELD_VALUE);

		final Field field = getWorkflowUtils().getFieldFromKey(fieldKey);
		final ConditionType condition = conditionCheckerFactory.findConditionById(conditionId);
		final ComparisonType comparison = conditionCheckerFactory.findComparisonById(comparisonId);

		// An incomplete configuration fails the check instead of letting everything pass.
		if (field == null || condition == null || comparison == null) {
			LOG.error("Unable to perform check: field [" + fieldKey + "], condition [" + conditionId
					+ "] or comparison type [" + comparisonId + "] not found.");
			return CheckResult.FALSE;
		}

		final Issue issue = context.getIssue(mode);
		final Object fieldValue = getWorkflowUtils().getFieldValueFromIssue(issue, field);

		boolean result = false;
		// A value that cannot be converted to the comparison type (for example text compared as a
		// number) is only logged, and the check then fails.
		try {
			final Object actual = toComparisonValue(comparison, field, fieldValue);
			final Object expected = toComparisonValue(comparison, field, expectedValue);

			result = conditionCheckerFactory.getChecker(comparison, condition).checkValues(actual, expected);

			if (LOG.isDebugEnabled()) {
				LOG.debug("Compare field \"" + field.getName() + "\" with value [" + actual + "] "
						+ condition.getMnemonic() + " [" + expected + "] with result " + result);
			}
		} catch (final Exception ex) {
			LOG.warn("Unable to compare the value of field \"" + field.getName() + "\" with ["
					+ expectedValue + "]: " + ex.getMessage());
		}

		return result ? CheckResult.TRUE : CheckResult.FALSE;
	}

	/**
	 * Brings a field value or the configured text into the form the comparison type's checker
	 * takes: text for strings (collections joined by ", "), a Double for numbers (collections of
	 * numbers summed), a Calendar for dates. Null stays null.
	 */
	private Object toComparisonValue(final ComparisonType comparison, final Field field, final Object value)
			throws Exception {
		if (value == null) {
			return null;
		}

		if (comparison == ConditionCheckerFactory.NUMBER) {
			return fieldTypeConverter.convertValueToDouble(value);
		} else if (comparison == ConditionCheckerFactory.DATE || comparison == ConditionCheckerFactory.DATE_WITHOUT_TIME) {
			final Timestamp timestamp = fieldTypeConverter.convertValueToTimestamp(value, false);
			if (timestamp == null) {
				return null;
			}
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(timestamp);
			return calendar;
		} else {
			return value instanceof String ? value : fieldTypeConverter.convertToString(value, field);
		}
	}
}
