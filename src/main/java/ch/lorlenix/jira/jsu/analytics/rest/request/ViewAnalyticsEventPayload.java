package ch.lorlenix.jira.jsu.analytics.rest.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Payload of a "view" event: an admin page was shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewAnalyticsEventPayload {
    @JsonProperty
    private String pageTitle;

    public String getPageTitle() {
        return pageTitle;
    }
}
