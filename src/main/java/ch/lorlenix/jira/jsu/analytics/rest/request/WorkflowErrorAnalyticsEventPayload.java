package ch.lorlenix.jira.jsu.analytics.rest.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Payload of a "workflow-error" event: a workflow element failed, with its error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowErrorAnalyticsEventPayload extends WorkflowAnalyticsEventPayload {
    @JsonProperty
    private String error;

    public String getError() {
        return error;
    }
}
