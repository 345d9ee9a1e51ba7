/*
 * Adds a fixed source value to the shared sub-function settings and writes it beside them when the
 * settings are turned into JSON.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.config;

import org.json.simple.JSONObject;

public class SetFieldSubFunctionConfig extends SubFunctionConfig {

    private final String sourceValue;

    public SetFieldSubFunctionConfig(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    @Override
    public JSONObject toJSONObject() {
        // Starting from the base object keeps the destination, create flag, mode and separator
        // keys in the result.
        JSONObject configObject = super.toJSONObject();
        configObject.put("sourceValue", sourceValue);
        return configObject;
    }

}
