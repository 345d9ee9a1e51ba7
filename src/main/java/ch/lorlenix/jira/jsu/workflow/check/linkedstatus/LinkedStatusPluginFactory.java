/*
 * Supplies the workflow-editor setup for the linked status validator: the parameter names it
 * stores, which of them hold several values, and the choice lists its templates show. The
 * parameter names extend the base factory's list with the link end, scope, scope target, bypass
 * field, statuses and custom message that LinkedStatusCheck reads back. The input, edit and view
 * screens all get the same three lists of link ends, custom fields and statuses.
 */
package ch.lorlenix.jira.jsu.workflow.check.linkedstatus;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.config.SortedConfigLists;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsDescriptorWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Factory for the linked status validator.
 */
public class LinkedStatusPluginFactory extends AbstractSimpleParamsDescriptorWorkflowPluginFactory {

	/**
	 * Built once in the static block: the base class's names come first, then this validator's
	 * own, and the result is wrapped as unmodifiable so the shared list cannot be changed through
	 * this reference.
	 */
	protected static final Collection<String> WORKFLOW_PARAM_NAMES;
	static {
		List<String> workflowParamNames = new ArrayList<String>();
		// Adding the base names first keeps the base class's own parameters among those this
		// factory stores.
		workflowParamNames.addAll(AbstractSimpleParamsDescriptorWorkflowPluginFactory.WORKFLOW_PARAM_NAMES);
		String[] conParams = new String[]{"linkEnd",
			"scopeType",
			"destination-scopeTarget",
			"field",
			"status",
			"customErrorMessage-textValue"
		};
		workflowParamNames.addAll(Arrays.asList(conParams));
		WORKFLOW_PARAM_NAMES = Collections.unmodifiableList(workflowParamNames);
	}

	/**
	 * Identifies this factory in analytics events as the Linked Status validator.
	 */
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator", "Linked Status (JSU)");

	/**
	 * Source of the custom fields offered as the bypass field; names shared by several fields are
	 * made distinct before they are shown.
	 */
	private final FieldCollectionsUtils fieldCollectionsUtils;

	public LinkedStatusPluginFactory(final FieldManager fieldManager, final UserManager userManager,
			final ConstantsManager constantsManager, final PluginAccessor pluginAccessor, final FieldCollectionsUtils fieldCollectionsUtils, final LicenseService licenseService,
			@Qualifier("analyticsService") final AnalyticsService analyticsService) {
		super(fieldManager, userManager, constantsManager, pluginAccessor, licenseService, analyticsService, pluginInfo);
		this.fieldCollectionsUtils = fieldCollectionsUtils;
	}

	@Override
	protected Collection<String> getWorkflowParamNames() {
		return WORKFLOW_PARAM_NAMES;
	}

	@Override
	protected boolean isMultipleValues(String paramName) {
		return "status".equals(paramName);
	}

	@Override
	public void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
		super.getVelocityParamsForInput(velocityParams);
		getVelocityParams(velocityParams);
	}

	@Override
	public void getVelocityParamsForEdit(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		getVelocityParams(velocityParams); // same stuff to be displayed on edit, as on initial insert
	}

	@Override
	public void getVelocityParamsForView(final Map<String, Object> velocityParams, final AbstractDescriptor descriptor) {
		super.getVelocityParamsForView(velocityParams, descriptor);
		getVelocityParams(velocityParams); // same stuff to be displayed on view, as on initial insert and on edit
	}

	/**
	 * Prepares the parameters which are needed in all scenarios (input, edit and view).
	 * @param velocityParams the velocity template parameters map
	 */
	private void getVelocityParams(final Map<String, Object> velocityParams) {

		// for select: linked issues
		velocityParams.put("linkEnds", SortedConfigLists.getLinkEnds(false));

		// for select: fields
		velocityParams.put("fields", DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getAllCustomFields()));

		// for select: statuses
		velocityParams.put("statuses", SortedConfigLists.getStatuses());

	}

}
