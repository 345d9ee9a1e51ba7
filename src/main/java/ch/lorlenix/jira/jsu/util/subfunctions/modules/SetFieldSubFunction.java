/*
 * Sets a destination field of an issue to a configured text instead of copying it from another
 * field. Its CopyFieldConfig names the special EMPTY source, so no source field is read.
 * getSourceValue returns the configured text after macro replacement against the source issue, the
 * current user and the destination field. The copier given to the base class is also used here to
 * look up that field.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.modules;

import ch.lorlenix.jira.jsu.util.MacroParser;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SetFieldSubFunctionConfig;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

public class SetFieldSubFunction extends SubFunction {

    private final SetFieldSubFunctionConfig setFieldSubFunctionConfig;
    private final CopyFieldConfig copyFieldConfig;
    /**
     * Kept here as well as passed to the base class, because the macro parser needs the user.
     */
    private final ApplicationUser currentUser;
    private final MacroParser macroParser;

    public SetFieldSubFunction(FieldsCopier fieldsCopier,
            SetFieldSubFunctionConfig setFieldSubFunctionConfig,
            Issue sourceIssue,
            MutableIssue destinationIssue,
            IssueChangeHolder issueChangeHolder,
            ApplicationUser currentUser,
            MacroParser macroParser) {
        super(setFieldSubFunctionConfig, sourceIssue, destinationIssue, fieldsCopier, issueChangeHolder, currentUser);
        this.setFieldSubFunctionConfig = setFieldSubFunctionConfig;
        // The EMPTY source id marks that no field is read; the value comes from getSourceValue.
        this.copyFieldConfig = new CopyFieldConfig(SpecialCopySource.EMPTY.toString(),
                setFieldSubFunctionConfig.getDestinationFieldId(),
                setFieldSubFunctionConfig.getCopyMode(),
                setFieldSubFunctionConfig.getSeparator(),
                setFieldSubFunctionConfig.getCreateTargetValue());
        this.currentUser = currentUser;
        this.macroParser = macroParser;
    }

    @Override
    public String getSourceValue() {
        return getConvertedValue();
    }

    @Override
    public CopyFieldConfig getCopyFieldConfig() {
        return copyFieldConfig;
    }

    private String getConvertedValue() {
        String configuredValue;
        final String sourceValue = setFieldSubFunctionConfig.getSourceValue();
        final CopyMode copyMode = setFieldSubFunctionConfig.getCopyMode();
        final String destinationFieldId = setFieldSubFunctionConfig.getDestinationFieldId();
        // Example: a null source value with APPEND gives "", so nothing is added to the field,
        // while a null value with OVERWRITE still goes to the macro parser.
        if (sourceValue == null && (CopyMode.APPEND.equals(copyMode) || CopyMode.PREPEND.equals(copyMode))) {
            // Accept empty source value if concatenating
            configuredValue = "";
        } else {
            final Field field = getFieldsCopier().getField(setFieldSubFunctionConfig.getDestinationFieldId());
            // Macros in the text are delimited by %% and resolved for the source issue, the
            // current user and the destination field.
            configuredValue = macroParser
                    .parseAndReplaceMacrosInString(getSourceIssue(), currentUser, field, sourceValue, "%%");
        }
        return configuredValue;
    }
}
