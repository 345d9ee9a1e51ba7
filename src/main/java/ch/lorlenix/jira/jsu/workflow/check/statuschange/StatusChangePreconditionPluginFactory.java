/*
 * Offers the status change condition as a precondition post function. It builds a
 * StatusChangeConditionPluginFactory itself and passes it, with the Jira field, user and constants
 * managers, to the generic precondition base class under its own analytics label.
 */
package ch.lorlenix.jira.jsu.workflow.check.statuschange;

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
public class StatusChangePreconditionPluginFactory extends AbstractPreconditionPluginFactory<StatusChangeConditionPluginFactory> {

  /**
   * Analytics label for the precondition, distinct from the condition factory's label.
   */
  public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Precondition: Status Change (JSU)");

  @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
  @Inject
  public StatusChangePreconditionPluginFactory(final @ComponentImport FieldManager fieldManager,
                                               final @ComponentImport UserManager userManager,
                                               final @ComponentImport ConstantsManager constantsManager,
                                               final @ComponentImport PluginAccessor pluginAccessor,
                                               final LicenseService licenseService,
                                               @Qualifier("analyticsService") AnalyticsService analyticsService) {
    // The inner condition factory is built here rather than injected and gets null for its
    // analytics service. The injected service goes to the base class together with this class's
    // pluginInfo.
    super(fieldManager, userManager, constantsManager,
        new StatusChangeConditionPluginFactory(pluginAccessor, licenseService, null), analyticsService, pluginInfo);
  }
}
