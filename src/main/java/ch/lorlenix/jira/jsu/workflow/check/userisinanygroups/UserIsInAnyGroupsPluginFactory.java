package ch.lorlenix.jira.jsu.workflow.check.userisinanygroups;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Condition factory for the groups check. The selected group names are stored joined by "@@" in
 * the descriptor arg hidGroupsList.
 */
@Scanned
public class UserIsInAnyGroupsPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Any Groups (JSU)");

	/**
	 * Descriptor arg and form param; the configuration manager integration reads it by this name.
	 */
	private static final String GROUPS_LIST = "hidGroupsList";
	private static final String GROUPS = "groups";
	private static final String SELECTED_GROUPS = "selectedGroups";

	private final GroupManager groupManager;

	@Inject
	public UserIsInAnyGroupsPluginFactory(@ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService, @ComponentImport GroupManager groupManager) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);

		this.groupManager = groupManager;
	}

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		super.getVelocityParamsForInput(velocityParams);
		velocityParams.put(GROUPS, getAllGroupNames());
		velocityParams.put(SELECTED_GROUPS, new ArrayList<String>());
	}

	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		velocityParams.put(GROUPS, getAllGroupNames());
		velocityParams.put(SELECTED_GROUPS, getGroupNamesAsList(getDescriptorArgs(descriptor)));
	}

	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForView(velocityParams, descriptor);
		// The view shows the stored names, including groups that no longer exist.
		velocityParams.put(SELECTED_GROUPS, getGroupNamesAsList(getDescriptorArgs(descriptor)));
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
	{
		Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));
		// The form sends either one value (a single selection or an "@@"-joined text) or several;
		// blank names are dropped. Nothing selected stores an empty string.
		final Object selected = formParams.get(GROUPS_LIST);
		final List<String> groupNames = new ArrayList<String>();
		if (selected instanceof String[])
		{
			for (String value : (String[]) selected)
			{
				groupNames.addAll(splitGroupNames(value));
			}
		}
		else if (selected instanceof String)
		{
			groupNames.addAll(splitGroupNames((String) selected));
		}
		else if (selected != null)
		{
			postInvalidInputAnalyticsEvent(formParams);
		}

		params.put(GROUPS_LIST, String.join("@@", groupNames));
		return params;
	}

	/**
	 * Returns the stored group names, which are separated by "@@". A blank value gives an empty
	 * list.
	 */
	public static List<String> getGroupNamesAsList(Map<String, String> args)
	{
		return splitGroupNames(args.get(GROUPS_LIST));
	}

	private static List<String> splitGroupNames(String groupNames)
	{
		if (StringUtils.isBlank(groupNames))
		{
			return new ArrayList<String>();
		}

		return Arrays.stream(groupNames.split("@@"))
				.filter(StringUtils::isNotBlank)
				.map(String::trim)
				.collect(Collectors.toList());
	}

	private List<String> getAllGroupNames()
	{
		return groupManager.getAllGroups().stream()
				.map(Group::getName)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
	}
}
