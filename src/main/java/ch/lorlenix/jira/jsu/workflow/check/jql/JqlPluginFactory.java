/*
 * Builds the workflow-editor data for the JQL condition and turns its submitted form into
 * descriptor arguments. The input screen gets the list of comparison operators. Edit and view
 * screens also get the stored query, comparison type, operator and expected number read back from
 * the descriptor, and view shows an error text when no query is stored. Form submission copies the
 * four values into the descriptor params under the same keys JqlCheck reads at run time.
 */
package ch.lorlenix.jira.jsu.workflow.check.jql;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.condition.ConditionType;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class JqlPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
		WorkflowPluginConditionFactory {

	/**
	 * Velocity key for the operator list offered in the form.
	 */
	public static final String CONDITION_LIST = "val-conditionList";
	/**
	 * Keys under which the form posts, and the descriptor stores, the query, operator id,
	 * comparison type and expected count; JqlCheck reads its arguments by these same names.
	 */
	public static final String JQL_QUERY = "jqlQuery";
	public static final String CONDITION_VALUE = "conditionValue";
	public static final String COMPARSION_TYPE = "issuesComparison";
	public static final String COMPARSION_VALUE = "fieldValue";

	/**
	 * Velocity keys that carry the stored values back into the edit and view templates.
	 */
	public static final String SELECTED_JQL_QUERY = "val-fieldJql";
	public static final String SELECTED_CONDITION_VALUE = "val-conditionSelected";
	public static final String SELECTED_COMPARSION_TYPE = "val-issuesComparisonTypeSelected";
	public static final String SELECTED_COMPARSION_VALUE = "val-fieldValue";

	public static final String JQL_ERROR_MSG = "val-errorMessage";

	/**
	 * Identifies this factory in analytics events as a JQL condition.
	 */
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo(
			"Condition",
			"JQL Condition (JSU)");

	private final ConditionCheckerFactory conditionCheckerFactory;

	@Inject
	public JqlPluginFactory(
			@ComponentImport final PluginAccessor pluginAccessor,
			final ConditionCheckerFactory conditionCheckerFactory,
			final LicenseService licenseService,
			@Qualifier("analyticsService") final AnalyticsService analyticsService
	) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);
		this.conditionCheckerFactory = conditionCheckerFactory;

	}

	@Override
	public void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
		super.getVelocityParamsForInput(velocityParams);
		getVelocityParams(velocityParams);
	}

	@Override
	public void getVelocityParamsForEdit(
			final Map<String, Object> velocityParams,
			final AbstractDescriptor descriptor) {
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		// Edit passes true, so a descriptor without a query gets no error text and the form stays
		// empty to be filled in.
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), true);
	}

	@Override
	public void getVelocityParamsForView(
			final Map<String, Object> velocityParams,
			final AbstractDescriptor descriptor) {
		super.getVelocityParamsForView(velocityParams, descriptor);
		// View passes false, so a missing query is reported to the template under JQL_ERROR_MSG.
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), false);
	}

	private void getVelocityParams(
			final Map<String, Object> velocityParams) {

		final List<ConditionType> conditionList = conditionCheckerFactory.getConditionTypes();

		velocityParams.put(CONDITION_LIST, conditionList);
	}

	private void getVelocityParamsFromDescriptorArgs(
			final Map<String, Object> velocityParams,
			final Map<String, String> args,
			final boolean isEdit) {

		/* Get the default parameters */
		getVelocityParams(velocityParams);

		/* Get the previous set value from the descriptor */
		final String jqlQuery = args.get(JQL_QUERY);
		final String conditionTypeId = args.get(CONDITION_VALUE);
		final String issuesComparison = args.get(COMPARSION_TYPE);
		final String fieldValue = args.get(COMPARSION_VALUE);

		/* Convert some parameters in a more human readable way */
		if (jqlQuery != null) {
			// The operator reaches the template as the resolved ConditionType rather than its raw
			// id; the other three values go through unchanged.
			final ConditionType conditionType = conditionCheckerFactory.findConditionById(conditionTypeId
			);
			velocityParams.put(SELECTED_JQL_QUERY, jqlQuery);
			velocityParams.put(SELECTED_COMPARSION_TYPE, issuesComparison);
			velocityParams.put(SELECTED_CONDITION_VALUE, conditionType);
			velocityParams.put(SELECTED_COMPARSION_VALUE, fieldValue);

		} else if (!isEdit) {
			velocityParams.put(JQL_ERROR_MSG, "No Jql query.");
		}
	}

	@Override
	public Map<String, ?> getDescriptorParams(final Map<String, Object> formParams) {
		// Starts from a copy of the parent's params, so those entries are kept and the four JQL
		// keys are added on top.
		final Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
		try {
			final String jqlQuery = extractSingleParam(formParams, JQL_QUERY);
			final String fieldCondition = extractSingleParam(formParams, CONDITION_VALUE);
			final String issuesComparison = extractSingleParam(formParams, COMPARSION_TYPE);
			final String fieldValue = extractSingleParam(formParams, COMPARSION_VALUE);

			// The puts run only after all four extractions succeed. If any extraction throws
			// IllegalArgumentException, none of the four keys are added, an invalid-input
			// analytics event is posted, and only the parent's params are returned.
			params.put(JQL_QUERY, jqlQuery);
			params.put(CONDITION_VALUE, fieldCondition);
			params.put(COMPARSION_TYPE, issuesComparison);
			params.put(COMPARSION_VALUE, fieldValue);

		} catch (final IllegalArgumentException iae) {
			postInvalidInputAnalyticsEvent(formParams);
		}
		return params;
	}
}
