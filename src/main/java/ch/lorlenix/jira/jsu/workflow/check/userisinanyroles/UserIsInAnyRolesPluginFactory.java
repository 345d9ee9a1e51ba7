package ch.lorlenix.jira.jsu.workflow.check.userisinanyroles;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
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
 * Condition factory for the project roles check. The selected role names are stored joined by
 * "@@" in the descriptor arg hidRolesList.
 */
@Scanned
public class UserIsInAnyRolesPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginConditionFactory {
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Any Project Roles (JSU)");

	/**
	 * Descriptor arg and form param; the configuration manager integration reads it by this name
	 * and resolves the roles by name.
	 */
	private static final String ROLES_LIST = "hidRolesList";
	private static final String ROLES = "roles";
	private static final String SELECTED_ROLES = "selectedRoles";

	private final ProjectRoleManager projectRoleManager;

	@Inject
	public UserIsInAnyRolesPluginFactory(@ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService, @ComponentImport ProjectRoleManager projectRoleManager) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);

		this.projectRoleManager = projectRoleManager;
	}

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams)
	{
		super.getVelocityParamsForInput(velocityParams);
		velocityParams.put(ROLES, getAllRoleNames());
		velocityParams.put(SELECTED_ROLES, new ArrayList<String>());
	}

	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForEdit(velocityParams, descriptor);
		velocityParams.put(ROLES, getAllRoleNames());
		velocityParams.put(SELECTED_ROLES, getRoleNamesAsList(getDescriptorArgs(descriptor)));
	}

	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor)
	{
		super.getVelocityParamsForView(velocityParams, descriptor);
		// The view shows the stored names, including roles that no longer exist.
		velocityParams.put(SELECTED_ROLES, getRoleNamesAsList(getDescriptorArgs(descriptor)));
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams)
	{
		Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));
		// The form sends either one value (a single selection or an "@@"-joined text) or several;
		// blank names are dropped. Nothing selected stores an empty string.
		final Object selected = formParams.get(ROLES_LIST);
		final List<String> roleNames = new ArrayList<String>();
		if (selected instanceof String[])
		{
			for (String value : (String[]) selected)
			{
				roleNames.addAll(splitRoleNames(value));
			}
		}
		else if (selected instanceof String)
		{
			roleNames.addAll(splitRoleNames((String) selected));
		}
		else if (selected != null)
		{
			postInvalidInputAnalyticsEvent(formParams);
		}

		params.put(ROLES_LIST, String.join("@@", roleNames));
		return params;
	}

	/**
	 * Returns the stored role names, which are separated by "@@". A blank value gives an empty
	 * list.
	 */
	public static List<String> getRoleNamesAsList(Map<String, String> args)
	{
		return splitRoleNames(args.get(ROLES_LIST));
	}

	private static List<String> splitRoleNames(String roleNames)
	{
		if (StringUtils.isBlank(roleNames))
		{
			return new ArrayList<String>();
		}

		return Arrays.stream(roleNames.split("@@"))
				.filter(StringUtils::isNotBlank)
				.map(String::trim)
				.collect(Collectors.toList());
	}

	private List<String> getAllRoleNames()
	{
		return projectRoleManager.getProjectRoles().stream()
				.map(ProjectRole::getName)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
	}
}
