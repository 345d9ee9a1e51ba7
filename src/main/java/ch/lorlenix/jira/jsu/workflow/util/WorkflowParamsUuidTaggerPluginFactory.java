package ch.lorlenix.jira.jsu.workflow.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tags the parameters of a workflow element with a "uuid", so that one configured element can be
 * told apart from the others.
 */
public class WorkflowParamsUuidTaggerPluginFactory {
    private static final String UUID_PARAM = "uuid";

    /**
     * Form values arrive as String or String[]: a String is returned as is, an array gives its
     * first element, anything else null.
     */
    public static Object getSingleParam(Object param) {
        if (param instanceof String[]) {
            String[] values = (String[]) param;
            return values.length > 0 ? values[0] : null;
        }
        return param instanceof String ? param : null;
    }

    /**
     * The submitted uuid when the form has one, else a new one.
     */
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        String uuid = (String) getSingleParam(formParams.get(UUID_PARAM));
        Map<String, String> params = new HashMap<>();
        params.put(UUID_PARAM, uuid != null ? uuid : UUID.randomUUID().toString());
        return params;
    }

    public void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> descriptorArgs) {
        velocityParams.put(UUID_PARAM, descriptorArgs.get(UUID_PARAM));
    }
}
