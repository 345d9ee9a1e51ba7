/*
 * Takes analytics events posted as JSON by the browser and forwards them to the analytics service.
 * Each request gets a timestamp, taken from the body or from the current time, and the id of the
 * logged-in user. The type string in the body picks a handler, which builds an AnalyticsEventInfo
 * from the typed payload and posts it under a fixed AnalyticsEvent. Each request returns 204 with
 * no body, including requests whose type is unknown.
 */
package ch.lorlenix.jira.jsu.analytics.rest;

import ch.lorlenix.jira.jsu.analytics.rest.request.AnalyticsEventRequestBody;
import ch.lorlenix.jira.jsu.analytics.rest.request.ClickAnalyticsEventPayload;
import ch.lorlenix.jira.jsu.analytics.rest.request.ViewAnalyticsEventPayload;
import ch.lorlenix.jira.jsu.analytics.rest.request.WorkflowAnalyticsEventPayload;
import ch.lorlenix.jira.jsu.analytics.rest.request.WorkflowErrorAnalyticsEventPayload;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
@Path("/analytics")
public class AnalyticsRestService {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsRestService.class);

    private final AnalyticsService analyticsService;

    @Autowired
    public AnalyticsRestService(@Qualifier("analyticsService") AnalyticsService analyticsService){
        this.analyticsService = analyticsService;
    }

    /**
     * Requires Jira's XSRF check and a JSON body; the endpoint sits at /analytics/cpa under the
     * REST path.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    @Path("/cpa")
    public Response postAnalyticsEvent(AnalyticsEventRequestBody requestBody) {
        // Both values are worked out once here and passed to whichever handler the switch picks.
        String formattedTimestamp = getFormattedTimestampFromEventBody(requestBody);
        long userId = getLoggedInUser().getId();

        // Each cast assumes the payload object has the class that matches the type string; "view",
        // "click", "workflow" and "workflow-error" are the only types handled.
        switch (requestBody.getType()) {
            case "view":
                handleViewAnalyticsEvent(userId, (ViewAnalyticsEventPayload) requestBody.getPayload(), formattedTimestamp);
                break;
            case "click":
                handleClickAnalyticsEvent(userId, (ClickAnalyticsEventPayload) requestBody.getPayload(), formattedTimestamp);
                break;
            case "workflow":
                handleWorkflowAnalyticsEvent(userId, (WorkflowAnalyticsEventPayload) requestBody.getPayload(), formattedTimestamp);
                break;
            case "workflow-error":
                handleWorkflowErrorAnalyticsEvent(userId, (WorkflowErrorAnalyticsEventPayload) requestBody.getPayload(), formattedTimestamp);
                break;
            default:
                // An unknown type is only logged and nothing is posted, yet the caller still gets
                // 204.
                LOG.warn("unknown type {}", requestBody.getType());
        }

        // 204 means success with no content, so the client gets no confirmation of what was
        // recorded.
        return Response.status(204).build();
    }

    private ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    private String getFormattedTimestampFromEventBody(AnalyticsEventRequestBody requestBody) {
        // A timestamp of 0 stands for "not given" and becomes the current time; for example 1000
        // becomes one second after the epoch.
        Date timestamp = requestBody.getTimestamp() != 0 ? new Date(requestBody.getTimestamp()) : new Date();

        // ISO_INSTANT prints UTC with a Z suffix, so 1000 ms formats as 1970-01-01T00:00:01Z.
        return DateTimeFormatter.ISO_INSTANT.format(timestamp.toInstant());
    }

    /**
     * Records a page view under ADMINISTRATION, with the page title as the admin page.
     */
    private void handleViewAnalyticsEvent(long userId, ViewAnalyticsEventPayload payload, String formattedTimestamp) {
        AnalyticsEventInfo event = new AnalyticsEventInfo.Builder()
                .setAdminPage(payload.getPageTitle())
                .setUserAction("view")
                .setContextUserId(userId)
                .setTimestamp(formattedTimestamp)
                .build();

        analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION, event);
    }

    private void handleClickAnalyticsEvent(long userId, ClickAnalyticsEventPayload payload, String formattedTimestamp) {
        // The clicked-link parameter uses the link title and falls back to the link URL only when
        // the title is null.
        AnalyticsEventInfo event = new AnalyticsEventInfo.Builder()
                .setAdminPage(payload.getPageTitle())
                .setUserAction("click")
                .setContextUserId(userId)
                .setParameterClickedLink(payload.getLinkTitle() != null ? payload.getLinkTitle() : payload.getLinkUrl())
                .setTimestamp(formattedTimestamp)
                .build();

        analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION, event);
    }

    /**
     * Unlike view and click, the user action comes from the payload, not from a fixed literal.
     */
    private void handleWorkflowAnalyticsEvent(long userId, WorkflowAnalyticsEventPayload analyticsEventPayload, String timestamp) {
        AnalyticsEventInfo event = new AnalyticsEventInfo.Builder()
            .setWorkflowComponent(analyticsEventPayload.getComponent())
            .setWorkflowComponentKey(analyticsEventPayload.getComponentKey())
            .setWorkflowComponentName(analyticsEventPayload.getName())
            .setUserAction(analyticsEventPayload.getAction())
            .setContextUserId(userId)
            .setTimestamp(timestamp)
            .build();

        analyticsService.postEvent(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION, event);
    }

    /**
     * Same fields as a workflow event plus the error category, posted under the execution-error
     * event.
     */
    private void handleWorkflowErrorAnalyticsEvent(long userId, WorkflowErrorAnalyticsEventPayload analyticsEventPayload, String timestamp) {
        AnalyticsEventInfo event = new AnalyticsEventInfo.Builder()
            .setWorkflowComponent(analyticsEventPayload.getComponent())
            .setWorkflowComponentKey(analyticsEventPayload.getComponentKey())
            .setWorkflowComponentName(analyticsEventPayload.getName())
            .setUserAction(analyticsEventPayload.getAction())
            .setErrorCategory(analyticsEventPayload.getError())
            .setContextUserId(userId)
            .setTimestamp(timestamp)
            .build();

        analyticsService.postEvent(AnalyticsEvent.WORKFLOW_EXTENSION_EXECUTION_ERROR, event);
    }
}
