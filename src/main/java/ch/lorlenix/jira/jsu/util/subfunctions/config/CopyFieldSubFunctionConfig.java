/*
 * Carries the id of the field a copy subfunction takes its value from, and writes it into the JSON
 * config next to the keys the parent config writes.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.config;

import org.json.simple.JSONObject;

public class CopyFieldSubFunctionConfig extends SubFunctionConfig {

    /**
     * Stored as given, with no check for null or blank; toJSONObject writes whatever is set.
     */
    private String sourceFieldId;

    public CopyFieldSubFunctionConfig(String sourceFieldId) {
        this.sourceFieldId = sourceFieldId;
    }

    public String getSourceFieldId() {
        return sourceFieldId;
    }

    public void setSourceFieldId(String sourceFieldId) {
        this.sourceFieldId = sourceFieldId;
    }

    @Override
    public JSONObject toJSONObject() {
        // Adds sourceFieldId to the shared keys, matching what CopyFieldSubFunctionConfigJsonParser
        // reads back.
        JSONObject configObject = super.toJSONObject();
        configObject.put("sourceFieldId", sourceFieldId);
        return configObject;
    }

}
