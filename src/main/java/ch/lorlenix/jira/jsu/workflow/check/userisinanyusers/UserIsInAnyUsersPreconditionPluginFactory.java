/*
 * Offers the User Is In Any Users condition as a precondition post function by handing the generic
 * precondition superclass a UserIsInAnyUsersPluginFactory built in its constructor. That wrapped
 * factory is given this class's plugin accessor, license service, analytics service and
 * UserManager, so username and key lookups go through the same UserManager the superclass
 * receives.
 */
package ch.lorlenix.jira.jsu.workflow.check.userisinanyusers;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyUsersPreconditionPluginFactory extends AbstractPreconditionPluginFactory<UserIsInAnyUsersPluginFactory> {
	/**
	 * Label under which analytics for the precondition form are reported, distinct from the
	 * wrapped condition's label.
	 */
	public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Precondition: User Is In Any Users (JSU)");
	
	@Inject
	public UserIsInAnyUsersPreconditionPluginFactory(@ComponentImport FieldManager fieldManager,
			@ComponentImport UserManager userManager,
			@ComponentImport ConstantsManager constantsManager,
			@ComponentImport PluginAccessor pluginAccessor,
			LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService) {
		// The condition factory is constructed here rather than injected, reusing the injected
		// services.
		super(fieldManager, userManager, constantsManager, new UserIsInAnyUsersPluginFactory(pluginAccessor, licenseService, analyticsService, userManager), analyticsService, pluginInfo);
	}
}
