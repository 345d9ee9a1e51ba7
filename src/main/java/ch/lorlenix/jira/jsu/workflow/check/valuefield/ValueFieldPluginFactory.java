package ch.lorlenix.jira.jsu.workflow.check.valuefield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Condition factory for the value field check. It moves the field, condition id, comparison type
 * id and compare value between the form, the workflow descriptor and the Velocity templates.
 */
@Scanned
public class ValueFieldPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
		WorkflowPluginConditionFactory {

	/**
	 * These descriptor argument keys are also the form param names and are read by ValueFieldCheck;
	 * the configuration manager integration reads fieldsList as a field id.
	 */
	public static final String FIELDS_LIST = "fieldsList";
	public static final String CONDITION_LIST = "conditionList";
	public static final String COMPARISON_TYPE = "comparisonType";
	public static final String FIELD_VALUE = "fieldValue";

	/**
	 * Velocity names of the choices, filled for input and edit.
	 */
	public static final String VAL_FIELDS_LIST = "val-fieldsList";
	public static final String VAL_CONDITION_LIST = "val-conditionList";
	public static final String VAL_COMPARISON_TYPE_LIST = "val-comparisonTypeList";

	/**
	 * Velocity names for values already saved; filled only for edit and view.
	 */
	public static final String VAL_FIELD_SELECTED = "val-fieldSelected";
	public static final String VAL_CONDITION_SELECTED = "val-conditionSelected";
	public static final String VAL_COMPARISON_TYPE_SELECTED = "val-comparisonTypeSelected";
	public static final String VAL_FIELD_VALUE = "val-fieldValue";

	public static final String VAL_ERROR_MSG = "val-errorMessage";

	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo(
			"Condition",
			"Value Field (JSU)");

	private final ConditionCheckerFactory conditionCheckerFactory;
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final WorkflowUtils workflowUtils;

	@Inject
	public ValueFieldPluginFactory(
			@ComponentImport final PluginAccessor pluginAccessor,
			final ConditionCheckerFactory conditionCheckerFactory,
			final FieldCollectionsUtils fieldCollectionsUtils,
			final WorkflowUtils workflowUtils,
			final LicenseService licenseService,
			@Qualifier("analyticsService") final AnalyticsService analyticsService
	) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);
		this.conditionCheckerFactory = conditionCheckerFactory;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.workflowUtils = workflowUtils;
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
		getVelocityParams(velocityParams);
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), true);
	}

	@Override
	public void getVelocityParamsForView(
			final Map<String, Object> velocityParams,
			final AbstractDescriptor descriptor) {
		super.getVelocityParamsForView(velocityParams, descriptor);
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), false);
	}

	/**
	 * The selectable fields (every field whose value can be read), condition types and comparison
	 * type ids.
	 */
	private void getVelocityParams(final Map<String, Object> velocityParams) {
		velocityParams.put(VAL_FIELDS_LIST, fieldCollectionsUtils.getCopyFromFields());
		velocityParams.put(VAL_CONDITION_LIST, conditionCheckerFactory.getConditionTypes());
		velocityParams.put(VAL_COMPARISON_TYPE_LIST, conditionCheckerFactory.getComparisonTypeIds());
	}

	/**
	 * The stored field id is resolved to its Field and the condition id to its ConditionType for
	 * display. An unknown field gives the view an error message, while edit just shows no
	 * selection.
	 */
	private void getVelocityParamsFromDescriptorArgs(
			final Map<String, Object> velocityParams,
			final Map<String, String> args,
			final boolean isEdit) {

		final String fieldId = args.get(FIELDS_LIST);
		final Field field = workflowUtils.getFieldFromKey(fieldId);

		if (field != null) {
			velocityParams.put(VAL_FIELD_SELECTED, field);
		} else if (!isEdit) {
			velocityParams.put(VAL_ERROR_MSG, "Unable to find field '" + fieldId + "'");
		}

		velocityParams.put(VAL_CONDITION_SELECTED, conditionCheckerFactory.findConditionById(args.get(CONDITION_LIST)));
		velocityParams.put(VAL_COMPARISON_TYPE_SELECTED, args.get(COMPARISON_TYPE));
		velocityParams.put(VAL_FIELD_VALUE, args.get(FIELD_VALUE));
	}

	@Override
	public Map<String, ?> getDescriptorParams(final Map<String, Object> formParams) {
		final Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
		// All four values are extracted before any is put. If an extraction throws
		// IllegalArgumentException, none of the keys is stored and only an invalid-input
		// analytics event is posted.
		try {
			final String fieldId = extractSingleParam(formParams, FIELDS_LIST);
			final String conditionId = extractSingleParam(formParams, CONDITION_LIST);
			final String comparisonType = extractSingleParam(formParams, COMPARISON_TYPE);
			final String fieldValue = extractSingleParam(formParams, FIELD_VALUE);

			params.put(FIELDS_LIST, fieldId);
			params.put(CONDITION_LIST, conditionId);
			params.put(COMPARISON_TYPE, comparisonType);
			params.put(FIELD_VALUE, fieldValue);

		} catch (final IllegalArgumentException iae) {
			postInvalidInputAnalyticsEvent(formParams);
		}
		return params;
	}
}
