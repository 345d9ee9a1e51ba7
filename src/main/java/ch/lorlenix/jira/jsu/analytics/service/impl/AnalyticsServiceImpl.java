/*
 * Front analytics service that picks a backend once at construction, from the destination
 * property, and forwards an event to it only when the event passes the enable checks. The global
 * and per-component disable flags are also read once from the environment, so changing them needs
 * a new instance. The user-facing analytics setting, by contrast, is read from
 * ConfigurationService on every event.
 */
package ch.lorlenix.jira.jsu.analytics.service.impl;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.analytics.service.PropertyKeys;
import ch.lorlenix.jira.jsu.service.ConfigurationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@PropertySource("classpath:application.properties")
@Service
@Qualifier("analyticsService")
public class AnalyticsServiceImpl implements AnalyticsService {

  private AnalyticsService delegate;
  private final ConfigurationService configurationService;
  private final boolean analyticDisabledEnvSetting;
  private final boolean postFunctionAnalyticsDisabledEnvSetting;
  private final boolean validatorAnalyticsDisabledEnvSetting;
  private final boolean conditionAnalyticsDisabledEnvSetting;

  @Autowired
  public AnalyticsServiceImpl(Environment environment, ConfigurationService configurationService,
  @Qualifier("consoleAnalyticsService") ConsoleAnalyticsServiceImpl consoleAnalyticsService,
  @Qualifier("keenAnalyticsService") KeenAnalyticsServiceImpl keenAnalyticsService) {
    this.configurationService = configurationService;
    String destination = environment.getProperty(PropertyKeys.ANALYTICS_DESTINATION.getValue());
    // The destination property must be set: switching on a null String throws
    // NullPointerException, and the bean cannot be created.
    switch (destination) {
      case "console":
        delegate = consoleAnalyticsService;
        break;
      case "keen":
        delegate = keenAnalyticsService;
        break;
      // For none and for any unknown value, delegate stays null, which makes shouldPostEvent
      // refuse every event.
      case "none":
      default:
    }

    // parseBoolean returns true only for a case-insensitive "true", so a missing property leaves
    // that kind of analytics enabled.
    analyticDisabledEnvSetting = Boolean.parseBoolean(environment.getProperty(PropertyKeys.ANALYTICS_DISABLED.getValue()));
    postFunctionAnalyticsDisabledEnvSetting = Boolean.parseBoolean(environment.getProperty(PropertyKeys.ANALYTICS_POSTFUNCTION_EXECUTION_DISABLED.getValue()));
    validatorAnalyticsDisabledEnvSetting = Boolean.parseBoolean(environment.getProperty(PropertyKeys.ANALYTICS_VALIDATOR_EXECUTION_DISABLED.getValue()));
    conditionAnalyticsDisabledEnvSetting = Boolean.parseBoolean(environment.getProperty(PropertyKeys.ANALYTICS_CONDITION_EXECUTION_DISABLED.getValue()));
  }

  private boolean shouldPostEvent(AnalyticsEvent event, AnalyticsEventInfo eventInfo) {
    if (delegate == null) return false;
    if (analyticDisabledEnvSetting) return false;
    // A component-specific flag blocks every event of that component except
    // WORKFLOW_EXTENSION_CONFIGURATION. For example, workflow component Validator with the
    // validator flag true blocks an execution event but still lets a configuration event through.
    if ("Post function".equals(eventInfo.getWorkflowComponent()) && !event.equals(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION) && postFunctionAnalyticsDisabledEnvSetting) return false;
    if ("Validator".equals(eventInfo.getWorkflowComponent()) && !event.equals(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION) && validatorAnalyticsDisabledEnvSetting) return false;
    if ("Condition".equals(eventInfo.getWorkflowComponent()) && !event.equals(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION) && conditionAnalyticsDisabledEnvSetting) return false;
    // The ignore flag bypasses only the stored user setting; all the environment flags above still
    // take precedence over it.
    if (eventInfo.isIgnoreAnalyticsSetting()) return true;
    return configurationService.getAnalyticsEnabledSetting();
  }

  @Override
  public void postEvent(AnalyticsEvent event, AnalyticsEventInfo eventInfo) {
    if (shouldPostEvent(event, eventInfo)) delegate.postEvent(event, eventInfo);
  }
}
