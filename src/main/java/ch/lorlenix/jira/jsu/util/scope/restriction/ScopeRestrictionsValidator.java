/*
 * Reads the scope type and the source and destination targets from the workflow argument map,
 * using the two prefixes to resolve each target through WorkflowParamsUtil. It then runs the
 * restrictions given to the constructor in order and returns the message of the first one that
 * fails. An empty string means that every restriction passed.
 */
package ch.lorlenix.jira.jsu.util.scope.restriction;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.Map;

public class ScopeRestrictionsValidator
{
    private final ScopeRestriction[] scopeRestrictions;

    public ScopeRestrictionsValidator(ScopeRestriction... scopeRestrictions)
    {
        this.scopeRestrictions = scopeRestrictions;
    }

    public String validate(String sourceScopePrefix, String destinationScopePrefix, Map args, Collection<Issue> sourceIssues, Collection<Issue> destinationIssues)
    {
        ScopeType scopeType = WorkflowParamsUtil.getScopeType(args);
        ScopeTarget sourceScopeTarget = WorkflowParamsUtil.getScopeTarget(sourceScopePrefix,args);
        ScopeTarget destinationScopeTarget = WorkflowParamsUtil.getScopeTarget(destinationScopePrefix, args);

        // Order matters: only the first failing restriction's message is returned, and later
        // restrictions are not checked.
        for (ScopeRestriction scopeRestriction : scopeRestrictions)
        {
            if (!scopeRestriction.checkRestriction(scopeType, sourceScopeTarget, destinationScopeTarget, sourceIssues,destinationIssues))
            {
                return scopeRestriction.getRestrictionNotSatisfiedMessage();
            }
        }

        // The empty string is the success result; callers must test for it rather than for null.
        return "";
    }

}
