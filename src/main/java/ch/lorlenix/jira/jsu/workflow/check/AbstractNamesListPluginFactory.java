package ch.lorlenix.jira.jsu.workflow.check;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.PluginAccessor;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Condition factory for a check on a list of names (groups, project roles). The selected names are
 * stored joined by "@@" in one descriptor arg; the screens get all names and the selected ones.
 */
public abstract class AbstractNamesListPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginConditionFactory {

	/** Descriptor arg and form param holding the names. */
	private final String namesListArg;
	/** Velocity param of all names to choose from. */
	private final String allNamesParam;
	/** Velocity param of the selected names. */
	private final String selectedNamesParam;

	protected AbstractNamesListPluginFactory(LicenseService licenseService, PluginAccessor pluginAccessor, AnalyticsService analyticsService,
			AnalyticsPluginInfo pluginInfo, String namesListArg, String allNamesParam, String selectedNamesParam) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);
		this.namesListArg = namesListArg;
		this.allNamesParam = allNamesParam;
		this.selectedNamesParam = selectedNamesParam;
	}

	/** All names to choose from, sorted. */
	protected abstract List<String> getAllNames();

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		super.getVelocityParamsForInput(velocityParams);
		velocityParams.put(allNamesParam, getAllNames());
		velocityParams.put(selectedNamesParam, new ArrayList<String>());
	}

	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		velocityParams.put(allNamesParam, getAllNames());
		velocityParams.put(selectedNamesParam, splitNames(getDescriptorArgs(descriptor).get(namesListArg)));
	}

	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForView(velocityParams, descriptor);
		// The view shows the stored names, including ones that no longer exist.
		velocityParams.put(selectedNamesParam, splitNames(getDescriptorArgs(descriptor).get(namesListArg)));
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
	{
		Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));
		// The form sends either one value (a single selection or an "@@"-joined text) or several;
		// blank names are dropped. Nothing selected stores an empty string.
		final Object selected = formParams.get(namesListArg);
		final List<String> names = new ArrayList<String>();
		if (selected instanceof String[])
		{
			for (String value : (String[]) selected)
			{
				names.addAll(splitNames(value));
			}
		}
		else if (selected instanceof String)
		{
			names.addAll(splitNames((String) selected));
		}
		else if (selected != null)
		{
			postInvalidInputAnalyticsEvent(formParams);
		}

		params.put(namesListArg, String.join("@@", names));
		return params;
	}

	/**
	 * Returns the names separated by "@@", trimmed, without blank ones. A blank value gives an
	 * empty list.
	 */
	protected static List<String> splitNames(String names)
	{
		if (StringUtils.isBlank(names))
		{
			return new ArrayList<String>();
		}

		return Arrays.stream(names.split("@@"))
				.filter(StringUtils::isNotBlank)
				.map(String::trim)
				.collect(Collectors.toList());
	}
}
