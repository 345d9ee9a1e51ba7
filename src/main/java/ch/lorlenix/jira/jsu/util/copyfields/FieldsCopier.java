/*
 * Copies values from a source issue into a destination issue, one CopyFieldConfig at a time in
 * list order. For each config, the source value is read from a special source or from a field,
 * then joined with the current destination value unless the mode is OVERWRITE. The result is then
 * either set on a field or added as a new comment. One FieldUtils for the destination is created
 * per call, used for default-value lookups and returned to the caller. If a field rejects a
 * non-string value, one retry is made with the value's string form.
 */
package ch.lorlenix.jira.jsu.util.copyfields;

import ch.lorlenix.jira.jsu.service.JsdService;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.field.FieldValueConcatenator;
import ch.lorlenix.jira.jsu.util.field.SystemFieldAccessor;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FieldsCopier {
    /**
     * When destFieldId equals one of these two ids, a comment is created and no field is set.
     */
    private static final String NEW_INTERNAL_COMMENT_FIELD_ID = "NEW_INTERNAL_COMMENT";
    private static final String NEW_COMMENT_FIELD_ID = "NEW_COMMENT";
    
    private final CommentManager commentManager;
    private final WorkflowUtils workflowUtils;
    private final FieldValueConcatenator fieldValueConcatenator;
    private final FieldTypeConverter fieldTypeConverter;
    private final JsdService jsdService;
    public static final Collection<String> MANAGER_ISSUE_FIELD_IDS;

    static {
        // The combined list holds the system accessor's ids plus the string of every
        // SpecialCopyDestination constant, and is exposed only through an unmodifiable view.
        List<String> tempManagerIssueFieldIds = new ArrayList<>(SystemFieldAccessor.MANAGER_ISSUE_FIELD_IDS);
        for (SpecialCopyDestination destination : SpecialCopyDestination.values()) {
            tempManagerIssueFieldIds.add(destination.toString());
        }
        MANAGER_ISSUE_FIELD_IDS = Collections.unmodifiableCollection(tempManagerIssueFieldIds);
    }

    @Autowired
    public FieldsCopier(
        @ComponentImport CommentManager commentManager,
        FieldTypeConverter fieldTypeConverter,
        FieldValueConcatenator fieldValueConcatenator,
        WorkflowUtils workflowUtils,
        JsdService jsdService
    ) {
        this.commentManager = commentManager;
        this.fieldValueConcatenator = fieldValueConcatenator;
        this.fieldTypeConverter = fieldTypeConverter;
        this.workflowUtils = workflowUtils;
        this.jsdService = jsdService;
    }

    public FieldUtils copyFields(
        ApplicationUser user,
        Issue sourceIssue,
        MutableIssue destinationIssue,
        CopyFieldConfig copyFieldConfig,
        String transitionComment,
        IssueChangeHolder issueChangeHolder
    ) throws TypeMismatchException, ValueLookupException {
        // Wraps the single config in a list so that both overloads share one loop and one
        // FieldUtils.
        return copyFields(user, sourceIssue, destinationIssue, Collections.singletonList(copyFieldConfig), transitionComment, issueChangeHolder);
    }

    public FieldUtils copyFields(
        ApplicationUser user,
        Issue sourceIssue,
        MutableIssue destinationIssue,
        List<CopyFieldConfig> copyFields,
        String transitionComment,
        IssueChangeHolder issueChangeHolder
    ) throws TypeMismatchException, ValueLookupException {
        // Created once, so every config in the list uses the same FieldUtils instance for
        // DEFAULT_VALUE lookups.
        FieldUtils destinationFieldUtils = new FieldUtils(destinationIssue);
        // A checked exception from any config stops the loop, and the configs after it are not
        // processed.
        for (CopyFieldConfig copyFieldConfig : copyFields) {
            copyField(user, sourceIssue, destinationIssue, destinationFieldUtils, copyFieldConfig, transitionComment, issueChangeHolder);
        }
        return destinationFieldUtils;
    }

    private void copyField(
        ApplicationUser user,
        Issue sourceIssue,
        MutableIssue destinationIssue,
        FieldUtils destinationFieldUtils,
        CopyFieldConfig copyFieldConfig,
        String transitionComment,
        IssueChangeHolder issueChangeHolder
    ) throws TypeMismatchException, ValueLookupException {
        // The order matters: the source is read first, then joined with the destination value if
        // the mode asks for it, and only then written.
        Object sourceValue = getSourceValue(sourceIssue, destinationFieldUtils, copyFieldConfig, transitionComment);
        Object newValue = getNewValue(sourceValue, destinationIssue, copyFieldConfig);
        setValueFallbackToString(user, destinationIssue, copyFieldConfig, newValue, issueChangeHolder);
    }

    public Object getSourceValue(Issue sourceIssue, FieldUtils destinationFieldUtils, CopyFieldConfig copyFieldConfig,
                                 String transitionComment) {
        String sourceFieldId = copyFieldConfig.getSourceFieldId();
        try {
            // valueOf throws IllegalArgumentException when the id is not a special source name,
            // and the catch below then treats it as an ordinary field key. The default branch's
            // exception goes to the same handler, so it also ends in a field lookup.
            SpecialCopySource specialCopySource = SpecialCopySource.valueOf(sourceFieldId);
            switch (specialCopySource) {
                case TRANSITION_COMMENT:
                    return transitionComment;
                case EMPTY:
                    return "";

                case DEFAULT_VALUE:
                    // The default value is looked up for the destination field, not the source
                    // field.
                    return destinationFieldUtils.getDefaultValue(copyFieldConfig.getDestFieldId());

                case LAST_COMMENT:
                    Comment lastComment = commentManager.getLastComment(sourceIssue);
                    // Gives null when the issue has no comments.
                    return lastComment != null ? lastComment.getBody() : null;

                default:
                    throw new IllegalArgumentException("Unhandled SpecialCopySource id: '" + sourceFieldId + "'.");
            }

        } catch (IllegalArgumentException e) {
            Field field = workflowUtils.getFieldFromKey(copyFieldConfig.getSourceFieldId());
            return workflowUtils.getFieldValueFromIssue(sourceIssue, field);
        }
    }

    public Object getNewValue(Object sourceValue, Issue destinationIssue, CopyFieldConfig copyFieldConfig)
        throws TypeMismatchException, ValueLookupException {
        // OVERWRITE returns the source value untouched and never reads the destination. APPEND and
        // PREPEND read the destination's current value and pass both values, with the config that
        // holds the mode and separator, to the concatenator.
        if (CopyMode.OVERWRITE == copyFieldConfig.getMode()) {
            return sourceValue;
        } else {
            Field field = workflowUtils.getFieldFromKey(copyFieldConfig.getDestFieldId());
            Object destinationValue = workflowUtils.getFieldValueFromIssue(destinationIssue, field);

            return fieldValueConcatenator.concatenate(sourceValue, destinationValue, destinationIssue, field, copyFieldConfig);
        }
    }

    private String getCommentText(String sourceFieldId, Object value) {
        try {
            // check if SpecialCopySource.valueOf(sourceFieldId) works as well, i.e. the sourceFieldId refers to a special field
    		SpecialCopySource.valueOf(sourceFieldId);
    		// from here on we are working with the special field which is handled as String
    		return fieldTypeConverter.convertToString(value);
    	} catch (IllegalArgumentException e) { 
    		// sourceFieldId is from a normal field, convert using its field type
            Field field = workflowUtils.getFieldFromKey(sourceFieldId);
            // Ordinary fields are converted according to their own field type, while special
            // sources above are converted without a field.
            return fieldTypeConverter.convertToString(value, field);
    	}
    }

    /**
     * Sets the value of the destination field, or adds a comment for the comment destinations.
     * If a non-string value is rejected, setting its string form is retried once before the original error is rethrown.
     */
    public void setValueFallbackToString(
        ApplicationUser user,
        MutableIssue issue,
        CopyFieldConfig copyFieldConfig,
        Object value,
        IssueChangeHolder issueChangeHolder
    ) {
        String destFieldId = copyFieldConfig.getDestFieldId();
        String sourceFieldId = copyFieldConfig.getSourceFieldId();
        boolean createTargetValue = copyFieldConfig.isCreateTargetValue(); 
        try {
            switch (destFieldId) {
                case NEW_COMMENT_FIELD_ID:
                    String newCommentText = getCommentText(sourceFieldId, value);
                    // Blank text creates no comment, so the EMPTY source, whose value is "", never
                    // adds one.
                    if (StringUtils.isNotBlank(newCommentText)) {
                        // The boolean argument asks CommentManager to dispatch the comment-created
                        // event.
                        commentManager.create(issue, user, newCommentText, true);
                    }
                    break;
                case NEW_INTERNAL_COMMENT_FIELD_ID:
                    String newInternalCommentText = getCommentText(sourceFieldId, value);
                    if (StringUtils.isNotBlank(newInternalCommentText)) {
                        jsdService.createServiceDeskComment(user, user, newInternalCommentText, issue, false);
                    }
                    break;
                default:
                    workflowUtils.setFieldValue(user, issue, destFieldId, value, issueChangeHolder, createTargetValue);
                    break;
            }
        } catch (IllegalArgumentException e) {
            // A null or String value has no other string form to try, so the original error is
            // rethrown at once.
            if (value == null || value instanceof String) {
                throw e;
            } else {
                try {
                    workflowUtils.setFieldValue(user, issue, destFieldId, fieldTypeConverter.convertToString(value), issueChangeHolder, createTargetValue);
                } catch (IllegalArgumentException ex) {
                    // If the retry also fails, the first exception is rethrown, so the caller sees
                    // the error from the original value rather than from its string form.
                    throw e;
                }
            }
        }
    }

    public Field getField(String fieldKey) {
        // The comment destinations have no Field, so null is returned for them instead of a field
        // lookup.
        if (SpecialCopyDestination.NEW_COMMENT.toString().equals(fieldKey) || SpecialCopyDestination.NEW_INTERNAL_COMMENT.toString().equals(fieldKey)) {
            return null;
        } else {
            return workflowUtils.getFieldFromKey(fieldKey);
        }
    }
}
