package ch.lorlenix.jira.jsu.workflow.check.userisincustomfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Condition factory for the user in custom field check. It stores the custom field id in
 * fieldsList and whether the caller must (true) or must not (false) be in that field in
 * allowUserInField.
 */
@Scanned
public class UserIsInCustomFieldPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory
		implements WorkflowPluginConditionFactory
{
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Custom Field (JSU)");

	/**
	 * Descriptor args and form params. UserIsInCustomFieldCheck and the configuration manager
	 * integration read fieldsList by this name.
	 */
	private static final String FIELDS_LIST = "fieldsList";
	private static final String ALLOW_USER_IN_FIELD = "allowUserInField";

	private static final String VAL_FIELDS_LIST = "val-fieldsList";
	private static final String VAL_FIELD_SELECTED = "val-fieldSelected";
	private static final String VAL_ALLOW_USER_IN_FIELD = "val-allowUserInField";

	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final WorkflowUtils workflowUtils;

	@Inject
	public UserIsInCustomFieldPluginFactory(@ComponentImport PluginAccessor pluginAccessor, FieldCollectionsUtils fieldCollectionsUtils,
			WorkflowUtils workflowUtils, LicenseService licenseService, @Qualifier("analyticsService") AnalyticsService analyticsService)
	{
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);

		this.fieldCollectionsUtils = fieldCollectionsUtils;
		this.workflowUtils = workflowUtils;
	}

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		super.getVelocityParamsForInput(velocityParams);
		velocityParams.put(VAL_FIELDS_LIST, fieldCollectionsUtils.getAllCustomFields());
		// A new condition asks for the caller to be in the field.
		velocityParams.put(VAL_ALLOW_USER_IN_FIELD, Boolean.TRUE);
	}

	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		velocityParams.put(VAL_FIELDS_LIST, fieldCollectionsUtils.getAllCustomFields());
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
	}

	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForView(velocityParams, descriptor);
		getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
	}

	/**
	 * A stored field id that no longer resolves leaves val-fieldSelected out, so the screens show
	 * no field.
	 */
	private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args)
	{
		final Field field = workflowUtils.getFieldFromKey(args.get(FIELDS_LIST));
		if (field != null)
		{
			velocityParams.put(VAL_FIELD_SELECTED, field);
		}
		velocityParams.put(VAL_ALLOW_USER_IN_FIELD, getAllowUserInField(args));
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
	{
		Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));
		// Both values are extracted before either is put, so invalid input stores neither and only
		// posts an analytics event.
		try
		{
			final String fieldId = extractSingleParam(formParams, FIELDS_LIST);
			final String allowUserInField = extractSingleParam(formParams, ALLOW_USER_IN_FIELD);

			params.put(FIELDS_LIST, fieldId);
			params.put(ALLOW_USER_IN_FIELD, Boolean.toString(Boolean.parseBoolean(allowUserInField)));
		}
		catch (IllegalArgumentException iae)
		{
			postInvalidInputAnalyticsEvent(formParams);
		}
		return params;
	}

	/**
	 * True when the caller must be in the field, false when the caller must not be in it. A
	 * missing or blank arg counts as true; any other value than "true" (in any case) as false.
	 */
	public static boolean getAllowUserInField(Map<String, String> args)
	{
		final String allowUserInField = args.get(ALLOW_USER_IN_FIELD);
		if (StringUtils.isBlank(allowUserInField))
		{
			return true;
		}
		return Boolean.parseBoolean(allowUserInField.trim());
	}
}
