/*
 * Parses a copy-field sub-function configuration from JSON. It reads sourceFieldId and builds the
 * config from it, then lets the base parser fill in the shared destination, create flag, mode and
 * separator.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.parser;

import ch.lorlenix.jira.jsu.util.subfunctions.config.CopyFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;

import org.json.simple.JSONObject;

public class CopyFieldSubFunctionConfigJsonParser extends SubFunctionConfigJsonParser {

    private SubFunctionConfig getSubFunctionConfig(String sourceFieldId) {
        return new CopyFieldSubFunctionConfig(sourceFieldId);
    }

    @Override
    public SubFunctionConfig parse(JSONObject configObject) {
        // A missing key gives a null source field id, and a value that is not a string makes the
        // cast throw ClassCastException.
        final String sourceFieldId = (String) configObject.get("sourceFieldId");

        final SubFunctionConfig subFunctionConfig = getSubFunctionConfig(sourceFieldId);
        parseSubFunctionConfig(configObject, subFunctionConfig);

        return subFunctionConfig;
    }
}
