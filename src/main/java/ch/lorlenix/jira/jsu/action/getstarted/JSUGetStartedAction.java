/*
 * Renders the Get Started admin page through the standard default handling of the base action. If
 * rendering fails, it posts an administration-error event to the analytics service and rethrows
 * the exception. Only GET requests reach doDefault, and the injected analytics service is used
 * only on that error path.
 */
package ch.lorlenix.jira.jsu.action.getstarted;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Renders the Get Started page of the plugin.
 *
 */
@Scanned
public class JSUGetStartedAction extends JiraWebActionSupport {

    private final AnalyticsService analyticsService;

    public JSUGetStartedAction(
            @Qualifier ("analyticsService") final AnalyticsService analyticsService
    ) {
        this.analyticsService = analyticsService;
    }

    @Override
    @SupportedMethods({ RequestMethod.GET })
    public String doDefault() throws Exception {
        try {
            return super.doDefault();
        } catch (Exception e) {
            // The event records the page name, the current user and timestamp, a "view" action and
            // an error category. The exception still propagates afterwards.
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION_ERROR, new AnalyticsEventInfo.Builder()
                    .setAdminPage("Get Started")
                    .setCurrentUserAndTimestamp()
                    .setUserAction("view")
                    .setErrorCategory("Unable to render Get Started page")
                    .build());
            // Rethrowing leaves the failure to the framework's own error handling; the analytics
            // event is only an extra record of it.
            throw e;
        }
    }
}
