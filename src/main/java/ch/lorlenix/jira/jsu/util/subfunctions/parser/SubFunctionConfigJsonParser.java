/*
 * Base for the JSON parsers of sub-function configurations. Each subclass builds its own config in
 * parse and then calls parseSubFunctionConfig to fill the shared settings from the same object.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.parser;

import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;

import java.util.Objects;

import org.json.simple.JSONObject;

public abstract class SubFunctionConfigJsonParser {

    public abstract SubFunctionConfig parse(JSONObject configObject);

    public void parseSubFunctionConfig(JSONObject configObject, SubFunctionConfig subFunctionConfig) {

        final String destinationFieldId = (String) configObject.get("destinationFieldId");
        // Any value is compared by its text, so true or "TRUE" gives true, while a missing key
        // (text "null") or any other text gives false.
        final Boolean createTargetValue = Boolean.valueOf(Objects.toString(configObject.get("createTargetValue")));
        final String concatMode = (String) configObject.get("concatenationMode");
        // A missing or blank concatenationMode means OVERWRITE; otherwise the text must match a
        // CopyMode name exactly, or valueOf throws IllegalArgumentException.
        CopyMode copyMode = CopyMode.OVERWRITE;
        if (concatMode != null && !concatMode.trim().equalsIgnoreCase("")) {
            copyMode = CopyMode.valueOf(concatMode);
        }
        // A missing separator stays null, so the separator key is left out when this config is
        // written back to JSON.
        final String separator = (String) configObject.get("separator");

        subFunctionConfig.setDestinationFieldId(destinationFieldId);
        subFunctionConfig.setCreateTargetValue(createTargetValue);
        subFunctionConfig.setSeparator(separator);
        subFunctionConfig.setCopyMode(copyMode);
    }
}
