/*
 * Parses a set-field sub-function configuration from JSON. It reads the fixed sourceValue and
 * builds the config from it, then the base parser fills in the shared destination, create flag,
 * mode and separator.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.parser;

import ch.lorlenix.jira.jsu.util.subfunctions.config.SetFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;

import org.json.simple.JSONObject;

public class SetFieldSubFunctionConfigJsonParser extends SubFunctionConfigJsonParser {

    private SubFunctionConfig getSubFunctionConfig(String sourceValue) {
        return new SetFieldSubFunctionConfig(sourceValue);
    }

    @Override
    public SubFunctionConfig parse(JSONObject configObject) {
        // A missing sourceValue stays null, which the set-field sub-function turns into an empty
        // string when appending or prepending.
        final String sourceValue = (String) configObject.get("sourceValue");

        final SubFunctionConfig subFunctionConfig = getSubFunctionConfig(sourceValue);
        parseSubFunctionConfig(configObject, subFunctionConfig);

        return subFunctionConfig;
    }

}
