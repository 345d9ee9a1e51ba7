/*
 * Holds one copy instruction: the source and destination field ids, the copy mode, the separator
 * used when values are joined, and whether the destination value may be created. All values are
 * fixed in the constructor, and a null separator is stored as an empty string.
 */
package ch.lorlenix.jira.jsu.util.copyfields;

/**
 * Contain the configuration for a copy field task.
 */
public class CopyFieldConfig {

    private final String        sourceFieldId;
    private final String        destFieldId;
    private CopyMode            mode;
    private final String        separator;
    /**
     * FieldsCopier passes this flag unchanged to workflowUtils.setFieldValue, on both the first
     * attempt and the string retry.
     */
    private final boolean		createTargetValue;

    public CopyFieldConfig(String sourceFieldId, String destFieldId, CopyMode mode, String separator, boolean createTargetValue) {
        this.sourceFieldId = sourceFieldId;
        this.destFieldId = destFieldId;
        this.mode = mode;
        this.createTargetValue = createTargetValue;
        // Normalizing null to "" means getSeparator never returns null, so joining code can use it
        // directly. A missing separator argument from getConfigFromArgs ends up here as "".
        if (separator == null) {
            this.separator = "";
        }
        else {
            this.separator = separator;
        }
    }

    public final String getSourceFieldId() {
        return sourceFieldId;
    }

    public final String getDestFieldId() {
        return destFieldId;
    }

    public final CopyMode getMode() {
        return mode;
    }

    public final String getSeparator() {
        return separator;
    }

    public boolean isCreateTargetValue() {
        return createTargetValue;
    }
    
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CopyFieldConfig [");
        sb.append("sourceFieldId=").append(sourceFieldId).append(",");
        sb.append("destFieldId=").append(destFieldId).append(",");
        sb.append("mode=").append(mode).append(",");
        sb.append("separator=").append(separator).append(",");
        sb.append("createTargetValue=").append(createTargetValue).append("]");
        return sb.toString();
    }

}
