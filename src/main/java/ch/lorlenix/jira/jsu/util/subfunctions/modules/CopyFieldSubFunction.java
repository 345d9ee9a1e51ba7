/*
 * Copies a value from a field of the source issue into the destination issue as one sub-function
 * step. The constructor hands its settings to the SubFunction base. It also repacks the source
 * field id, destination, copy mode, separator and create flag into a CopyFieldConfig.
 * getCopyFieldConfig exposes that config, and getSourceValue uses it to read the value through the
 * shared FieldsCopier.
 */
package ch.lorlenix.jira.jsu.util.subfunctions.modules;

import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.config.CopyFieldSubFunctionConfig;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

public class CopyFieldSubFunction extends SubFunction {

    private final CopyFieldSubFunctionConfig copyFieldSubFunctionConfig;
    /**
     * Given to the copier on each read of the source value.
     */
    private final String transitionComment;
    private final CopyFieldConfig copyFieldConfig;

    public CopyFieldSubFunction(FieldsCopier fieldsCopier,
            CopyFieldSubFunctionConfig copyFieldSubFunctionConfig,
            Issue sourceIssue,
            MutableIssue destinationIssue,
            String transitionComment,
            IssueChangeHolder issueChangeHolder,
            ApplicationUser currentUser) {
        super(copyFieldSubFunctionConfig, sourceIssue, destinationIssue, fieldsCopier, issueChangeHolder,
                currentUser);
        this.copyFieldSubFunctionConfig = copyFieldSubFunctionConfig;
        this.transitionComment = transitionComment;
        // Built once from the values the config holds at construction time.
        this.copyFieldConfig = new CopyFieldConfig(copyFieldSubFunctionConfig.getSourceFieldId(),
                copyFieldSubFunctionConfig.getDestinationFieldId(),
                copyFieldSubFunctionConfig.getCopyMode(),
                copyFieldSubFunctionConfig.getSeparator(),
                copyFieldSubFunctionConfig.getCreateTargetValue());
    }

    @Override
    public Object getSourceValue() {
        // The special EMPTY source id means no field is read at all and the value is the empty
        // string.
        if (SpecialCopySource.EMPTY.name().equals(copyFieldConfig.getSourceFieldId())) {
            return "";
        }
        // A new FieldUtils over the source issue is made for each call and passed to the copier
        // together with the transition comment.
        final FieldUtils fieldUtils = new FieldUtils(getSourceIssue());
        return getFieldsCopier().getSourceValue(getSourceIssue(), fieldUtils, copyFieldConfig, transitionComment);
    }

    @Override
    public CopyFieldConfig getCopyFieldConfig() {
        return copyFieldConfig;
    }
}
