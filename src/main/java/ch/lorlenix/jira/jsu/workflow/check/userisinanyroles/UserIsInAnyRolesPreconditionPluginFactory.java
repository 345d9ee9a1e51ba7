/*
 * Sets up the precondition post-function form of the user-in-any-project-roles condition. The
 * constructor builds a UserIsInAnyRolesPluginFactory from the plugin accessor, license service and
 * project role manager. It passes that factory to the generic precondition base, together with the
 * field, user and constants managers, the injected analytics service and this class's own plugin
 * info.
 */
package ch.lorlenix.jira.jsu.workflow.check.userisinanyroles;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyRolesPreconditionPluginFactory extends AbstractPreconditionPluginFactory<UserIsInAnyRolesPluginFactory> {
	/**
	 * Static so the super constructor call can use it; its type differs from the wrapped condition
	 * factory's "Condition" info.
	 */
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Precondition: User Is In Any Project Roles (JSU)");

	/**
	 * The project role manager and license service reach only the inner condition factory; the
	 * field, user and constants managers go straight to the precondition base.
	 */
	@Inject
	public UserIsInAnyRolesPreconditionPluginFactory(@ComponentImport FieldManager fieldManager,
			@ComponentImport UserManager userManager,
			@ComponentImport ConstantsManager constantsManager,
			@ComponentImport PluginAccessor pluginAccessor,
			@ComponentImport ProjectRoleManager projectRoleManager,
			LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService) {
		// The wrapped condition factory is built here rather than injected, with null as its
		// analytics service; only this factory reports under its own plugin info.
		super(fieldManager, userManager, constantsManager, new UserIsInAnyRolesPluginFactory(pluginAccessor, licenseService, null, projectRoleManager), analyticsService, pluginInfo);
	}
}
