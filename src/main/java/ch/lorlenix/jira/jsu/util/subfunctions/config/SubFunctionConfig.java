/*
 * Mutable base for sub-function settings: the destination field, whether to create a target value,
 * the copy mode and the separator. The JSON parsers fill these in through the setters, and
 * toJSONObject writes them back out, with subclasses adding their own keys on top.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.config;

import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;

import org.json.simple.JSONObject;

public abstract class SubFunctionConfig {

    private String destinationFieldId;
    private Boolean createTargetValue;
    private CopyMode copyMode;
    private String separator;

    public String getDestinationFieldId() {
        return destinationFieldId;
    }

    public Boolean getCreateTargetValue() {
        return createTargetValue;
    }

    public CopyMode getCopyMode() {
        return copyMode;
    }

    public String getSeparator() {
        return separator;
    }

    public void setDestinationFieldId(String destinationFieldId) {
        this.destinationFieldId = destinationFieldId;
    }

    public void setCreateTargetValue(Boolean createTargetValue) {
        this.createTargetValue = createTargetValue;
    }

    public void setCopyMode(CopyMode copyMode) {
        this.copyMode = copyMode;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public JSONObject toJSONObject() {
        JSONObject configObject = new JSONObject();
        configObject.put("destinationFieldId", destinationFieldId);
        configObject.put("createTargetValue", createTargetValue);
        // The copy mode is stored under concatenationMode, the same key the parser reads, so it
        // survives a round trip; the parser always sets a mode, falling back to OVERWRITE.
        configObject.put("concatenationMode", copyMode.toString());
        // The separator key is written only when a separator is set, so reading the object back
        // leaves it null again.
        if (separator != null) {
            configObject.put("separator", separator);
        }
        return configObject;
    }
}
