/*
 * Decides a workflow check by counting the issues a configured JQL query finds for the current
 * issue and user, then comparing that count as the configured comparison type asks. The query, the
 * comparison type and, for exact comparisons, an operator id and a number are read from the
 * check's arguments under keys that JqlPluginFactory defines. Any failure during the search or the
 * comparison is logged and gives FALSE instead of propagating.
 */
package ch.lorlenix.jira.jsu.workflow.check.jql;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.jql.JqlEngine;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

public abstract class JqlCheck extends AbstractCheck {

	/**
	 * Turns the stored operator id into a ConditionType, whose mnemonic picks the numeric
	 * comparison.
	 */
	private final ConditionCheckerFactory conditionCheckerFactory;
	private final JqlEngine jqlEngine;

	public JqlCheck(final I18nHelper i18nHelper,
			final ConditionCheckerFactory conditionCheckerFactory,
			final FieldCollectionsUtils fieldCollectionsUtils, final JqlEngine jqlEngine,
			final LicenseService licenseService, final WorkflowHelper workflowHelper,
			final WorkflowUtils workflowUtils,
			final AnalyticsService analyticsService, final AnalyticsPluginInfo pluginInfo) {
		super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils,
				analyticsService, pluginInfo);
		this.conditionCheckerFactory = conditionCheckerFactory;
		this.jqlEngine = jqlEngine;
	}

	@Override
	public CheckResult performCheck(final CheckMode mode, final CheckContext context)
			throws WorkflowException {

		final Issue issue = context.getIssue(mode);
		final ApplicationUser user = context.getCallerUser();
		final String jqlQuery = context.getArgValue(JqlPluginFactory.JQL_QUERY);
		final String issuesComparison = context.getArgValue(JqlPluginFactory.COMPARSION_TYPE);

		/* The return value of this function. */
		boolean result = false;

		// The search and the comparison share one try block, so a search error, a null comparison
		// type (switching on a null String throws) and a missing or non-numeric expected value all
		// end in the catch with result still false.
		int found;
		try {
			found = jqlEngine.searchIssuesCount(issue, jqlQuery, user);
			// A comparison type that matches none of the three cases falls through, and result
			// stays false.
			switch (issuesComparison) {
				case "MUST_FIND_ISSUES":
					result = found > 0;
					break;
				case "MUST_NOT_FIND_ISSUES":
					result = found == 0;
					break;
				case "PARTICULAR_ISSUES":
					{
						final ConditionType condition = conditionCheckerFactory.findConditionById(context.getArgValue(JqlPluginFactory.CONDITION_VALUE
								));

						// Example: expected value "3" with the greater-or-equal operator and 5
						// found issues gives 5 >= 3, so TRUE. A value that cannot be parsed throws
						// NumberFormatException, which the catch below handles.
						final int expectedValue = Integer.parseInt(context.getArgValue(JqlPluginFactory.COMPARSION_VALUE));

						final String conditionMnemonic = condition.getMnemonic();

						// Mnemonics are compared case-insensitively against the factory's six
						// known operators; an unknown one is only logged, so the check returns
						// FALSE.
						if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.GREATER.getMnemonic())) {
							result = found > expectedValue;
						} else if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.GREATER_EQUAL.getMnemonic())) {
							result = found >= expectedValue;
						} else if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.EQUAL.getMnemonic())) {
							result = found == expectedValue;
						} else if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.LESS_EQUAL.getMnemonic())) {
							result = found <= expectedValue;
						} else if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.LESS.getMnemonic())) {
							result = found < expectedValue;
						} else if (conditionMnemonic.equalsIgnoreCase(ConditionCheckerFactory.NOT_EQUAL.getMnemonic())) {
							result = found != expectedValue;
						} else {
							LOG.error("No Match of condition.");
						}
						break;
					}
			}
		} catch (final Exception ex) {
			LOG.warn("Failed to perform JQL serach: " + jqlQuery + "Exception :" + ex.getMessage());
		}

		return result ? CheckResult.TRUE : CheckResult.FALSE;
	}
}
