/*
 * Configuration factory for a condition that has no settings of its own. Every hook passes
 * straight through to the base class, so the input, edit and view screens and the stored
 * descriptor parameters hold only what the base class supplies. The check itself is done by
 * StatusChangeCheck.
 */
package ch.lorlenix.jira.jsu.workflow.check.statuschange;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;

import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.annotation.Qualifier;

@Named
public class StatusChangeConditionPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory
    implements WorkflowPluginConditionFactory {

  /**
   * Analytics label for the condition. The precondition wrapper reports under a separate label.
   */
  public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Condition", "Status Change Condition (JSU)");

  @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
  @Inject
  public StatusChangeConditionPluginFactory(
      final @ComponentImport PluginAccessor pluginAccessor,
      LicenseService licenseService,
      @Qualifier("analyticsService") AnalyticsService analyticsService) {

    super(licenseService, pluginAccessor, analyticsService, pluginInfo);
  }

  /**
   * The four overrides below only forward to the parent. A new setting would need keys in both the
   * Velocity hooks and getDescriptorParams so that saving and showing stay in step.
   */
  @Override
  public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    super.getVelocityParamsForInput(velocityParams);
  }

  @Override
  public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    super.getVelocityParamsForEdit(velocityParams, descriptor);
  }

  @Override
  public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    super.getVelocityParamsForView(velocityParams, descriptor);
  }

  @Override
  public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
    return super.getDescriptorParams(formParams);
  }
}
