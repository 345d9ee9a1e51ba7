/*
 * Data that Jackson binds from the payload of a "workflow" event, chosen by type in
 * AnalyticsEventRequestBody; WorkflowErrorAnalyticsEventPayload extends it with an error.
 */
package ch.lorlenix.jira.jsu.analytics.rest.request;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Payload of a "workflow" event: a workflow element was configured in the editor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowAnalyticsEventPayload {
    @JsonProperty
    private String component;
    @JsonProperty
    private String componentKey;
    @JsonProperty
    private String name;
    @JsonProperty
    private String action;

    public String getComponent() {
        return component;
    }

    public String getComponentKey() {
        return componentKey;
    }

    public String getName() {
        return name;
    }

    public String getAction() {
        return action;
    }
}
