/*
 * Offers the regular expression check as a precondition post function. It builds a
 * RegexpFieldPluginFactory itself and hands it, with the Jira field, user and constants managers,
 * to the generic precondition base class under its own analytics label. The type parameter ties
 * this precondition to that validator factory's configuration handling.
 */
package ch.lorlenix.jira.jsu.workflow.check.regexpfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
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
public class RegexpFieldPreconditionPluginFactory extends AbstractPreconditionPluginFactory<RegexpFieldPluginFactory> {

  /**
   * Analytics label for the precondition, separate from the one the validator factory uses.
   */
  public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Precondition: Regular Expression Check (JSU)");

  @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
  @Inject
  public RegexpFieldPreconditionPluginFactory(final @ComponentImport FieldManager fieldManager,
                                              final @ComponentImport UserManager userManager,
                                              final @ComponentImport ConstantsManager constantsManager,
                                              final @ComponentImport PluginAccessor pluginAccessor,
                                              final LicenseService licenseService,
                                              @Qualifier("analyticsService") final AnalyticsService analyticsService,
                                              final FieldCollectionsUtils fieldCollectionsUtils,
                                              final WorkflowUtils workflowUtils) {
    // The inner factory is built directly rather than taken from injection, sharing the same field
    // utilities and license service. It gets null for its analytics service, while the injected
    // service goes to the base class with this class's pluginInfo.
    super(fieldManager, userManager, constantsManager,
        new RegexpFieldPluginFactory(pluginAccessor, fieldCollectionsUtils, workflowUtils, licenseService, null),
        analyticsService, pluginInfo);
  }
}
