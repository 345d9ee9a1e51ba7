package ch.lorlenix.jira.jsu.analytics.rest.request;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * JSON body of an analytics event sent by the browser: {type, timestamp, payload}. The payload is
 * bound to the class that its type names; an unknown type keeps the payload as raw JSON.
 */
public class AnalyticsEventRequestBody {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String type;
    private final long timestamp;
    private final Object payload;

    @JsonCreator
    public AnalyticsEventRequestBody(@JsonProperty("type") String type, @JsonProperty("timestamp") long timestamp,
                                     @JsonProperty("payload") JsonNode payload) throws IOException {
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload == null ? null : MAPPER.treeToValue(payload, getPayloadClass(type));
    }

    private static Class<?> getPayloadClass(String type) {
        switch (String.valueOf(type)) {
            case "view":
                return ViewAnalyticsEventPayload.class;
            case "click":
                return ClickAnalyticsEventPayload.class;
            case "workflow":
                return WorkflowAnalyticsEventPayload.class;
            case "workflow-error":
                return WorkflowErrorAnalyticsEventPayload.class;
            default:
                return JsonNode.class;
        }
    }

    public String getType() {
        return type;
    }

    /** Milliseconds since the epoch; 0 when the browser sent none. */
    public long getTimestamp() {
        return timestamp;
    }

    public Object getPayload() {
        return payload;
    }
}
