/*
 * Analytics backend that only writes each event to the application log at INFO level, giving the
 * event name and showing the event info through its toString.
 */
package ch.lorlenix.jira.jsu.analytics.service.impl;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Qualifier("consoleAnalyticsService")
public class ConsoleAnalyticsServiceImpl implements AnalyticsService {
  private static final Logger LOG = LoggerFactory.getLogger(ConsoleAnalyticsServiceImpl.class);

  @Override
  public void postEvent(AnalyticsEvent event, AnalyticsEventInfo eventInfo) {
    // the event info is left out for plugin lifecycle events
    AnalyticsEventInfo loadedEventInfo = eventInfo;
    // For these four lifecycle events, the log line shows null as the event info, whatever the
    // caller passed.
    if (event == AnalyticsEvent.INSTALLED ||
        event == AnalyticsEvent.ENABLED ||
        event == AnalyticsEvent.DISABLED ||
        event == AnalyticsEvent.UNINSTALLED) {
      loadedEventInfo = null;
    }
    // The info text is built only when INFO logging is enabled.
    LOG.info("Analytics Event '{}' with eventInfo: {}", event.getName(), loadedEventInfo);

  }
}
