package ch.lorlenix.jira.jsu.analytics.rest.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Payload of a "click" event: a link on an admin page was clicked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClickAnalyticsEventPayload extends ViewAnalyticsEventPayload {
    @JsonProperty
    private String linkTitle;
    @JsonProperty
    private String linkUrl;

    public String getLinkTitle() {
        return linkTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
