package ch.lorlenix.jira.jsu.workflow.check.userisinanyroles;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.check.AbstractNamesListPluginFactory;

import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Condition factory for the project roles check. The selected role names are stored joined by
 * "@@" in the descriptor arg hidRolesList.
 */
@Scanned
public class UserIsInAnyRolesPluginFactory extends AbstractNamesListPluginFactory {
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "User Is In Any Project Roles (JSU)");

	/**
	 * Descriptor arg and form param; the configuration manager integration reads it by this name
	 * and resolves the roles by name.
	 */
	private static final String ROLES_LIST = "hidRolesList";

	private final ProjectRoleManager projectRoleManager;

	@Inject
	public UserIsInAnyRolesPluginFactory(@ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService, @ComponentImport ProjectRoleManager projectRoleManager) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo, ROLES_LIST, "roles", "selectedRoles");

		this.projectRoleManager = projectRoleManager;
	}

	/**
	 * Returns the stored role names, which are separated by "@@". A blank value gives an empty
	 * list.
	 */
	public static List<String> getRoleNamesAsList(Map<String, String> args)
	{
		return splitNames(args.get(ROLES_LIST));
	}

	@Override
	protected List<String> getAllNames()
	{
		return projectRoleManager.getProjectRoles().stream()
				.map(ProjectRole::getName)
				.sorted(String.CASE_INSENSITIVE_ORDER)
				.collect(Collectors.toList());
	}
}
