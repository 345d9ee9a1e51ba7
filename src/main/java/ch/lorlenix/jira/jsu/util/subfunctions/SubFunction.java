/*
 * Base class for one field-setting step of a workflow function. A subclass supplies the copy
 * configuration and the source value. apply hands both to the FieldsCopier, which computes the new
 * value against the destination issue and then writes it as the current user, recording the change
 * in the holder. The source and destination issues can be replaced through setters, so one
 * instance can be applied to different issues; the configuration, copier, holder and user stay
 * fixed.
 */
package ch.lorlenix.jira.jsu.util.subfunctions;

import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

public abstract class SubFunction
{
    private final SubFunctionConfig subFunctionConfig;
    /**
     * Not final because setDestinationIssue can swap the target between calls to apply.
     */
    private MutableIssue destinationIssue;
    private Issue sourceIssue;
    private final FieldsCopier fieldsCopier;
    private final IssueChangeHolder holder;
    private final ApplicationUser currentUser;

    public SubFunction(SubFunctionConfig subFunctionConfig, Issue sourceIssue, MutableIssue destinationIssue, FieldsCopier fieldsCopier, IssueChangeHolder holder, ApplicationUser currentUser )
    {
        this.subFunctionConfig = subFunctionConfig;
        this.destinationIssue = destinationIssue;
        this.sourceIssue = sourceIssue;
        this.fieldsCopier = fieldsCopier;
        this.holder = holder;
        this.currentUser = currentUser;
    }

    public SubFunctionConfig getSubFunctionConfig()
    {
        return subFunctionConfig;
    }

    public MutableIssue getDestinationIssue()
    {
        return destinationIssue;
    }

    public Issue getSourceIssue()
    {
        return sourceIssue;
    }

    public FieldsCopier getFieldsCopier()
    {
        return fieldsCopier;
    }

    /**
     * Called once per apply, after getCopyFieldConfig, and its result is passed to the copier as
     * the raw input.
     */
    public abstract Object getSourceValue();

    public abstract CopyFieldConfig getCopyFieldConfig();

    public void setDestinationIssue(MutableIssue destinationIssue)
    {
        this.destinationIssue = destinationIssue;
    }

    /**
     * Replaces the issue that later calls to getSourceValue may read from.
     */
    public void setSourcenIssue(Issue sourceIssue)
    {
        this.sourceIssue = sourceIssue;
    }

    /**
     * The new value is computed before anything is written; if getNewValue throws, the destination
     * issue is left untouched and the exception propagates to the caller.
     */
    public void apply() throws TypeMismatchException, ValueLookupException
    {
        CopyFieldConfig copyFieldConfig = getCopyFieldConfig();
        Object sourceValue = getSourceValue();
        Object newValue = getFieldsCopier().getNewValue(sourceValue, getDestinationIssue(), copyFieldConfig);
        fieldsCopier.setValueFallbackToString( currentUser, getDestinationIssue(), copyFieldConfig, newValue, holder );
    }

}
