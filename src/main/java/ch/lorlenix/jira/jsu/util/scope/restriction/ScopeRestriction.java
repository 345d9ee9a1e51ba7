/*
 * Holds one rule about the issues on each side of a scope operation. The rule applies only to its
 * configured scope type and source and destination targets. checkRestriction passes at once when a
 * given scope value is non-null and differs from the configured one. Otherwise it requires every
 * source issue to pass sourceCheck and every destination issue to pass destinationCheck. A null
 * check accepts every issue on its side, and the stored message is what callers report when the
 * rule fails.
 */
package ch.lorlenix.jira.jsu.util.scope.restriction;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.function.Function;

public class ScopeRestriction
{
    private final ScopeType forScopeType;
    private final ScopeTarget forSourceScopeTarget;
    private final ScopeTarget forDestinationScopeTarget;
    /**
     * Either check may be null, meaning that side is not restricted.
     */
    private final Function<Issue,Boolean> sourceCheck;
    private final Function<Issue,Boolean> destinationCheck;
    private final String restrictionNotSatisfiedMessage;

    public ScopeRestriction(ScopeType forScopeType, ScopeTarget forSourceScopeTarget, ScopeTarget forDestinationScopeTarget, Function<Issue, Boolean> sourceCheck, Function<Issue, Boolean> destinationCheck, String restrictionNotSatisfiedMessage)
    {
        this.forScopeType = forScopeType;
        this.forSourceScopeTarget = forSourceScopeTarget;
        this.forDestinationScopeTarget = forDestinationScopeTarget;
        this.sourceCheck = sourceCheck;
        this.destinationCheck = destinationCheck;
        this.restrictionNotSatisfiedMessage = restrictionNotSatisfiedMessage;
    }

    public boolean checkRestriction(ScopeType scopeType, ScopeTarget sourceScopeTarget, ScopeTarget destinationScopeTarget, Collection<Issue> sourceIssues, Collection<Issue> destinationIssues)
    {
        // A null argument acts as a wildcard that matches the configured value; non-null values
        // are compared by reference, not with equals.
        if (    (scopeType != null && scopeType != this.forScopeType)
             || (sourceScopeTarget != null && sourceScopeTarget != this.forSourceScopeTarget)
             || (destinationScopeTarget != null && destinationScopeTarget != this.forDestinationScopeTarget) )
        {
            // True here means the restriction does not apply, not that the issues were checked.
            return true;
        }

        // Short-circuits, so destination issues are not checked once a source issue fails.
        return checkSourceIssues(sourceIssues) && checkDestinationIssues(destinationIssues);
    }

    private boolean checkSourceIssues(Collection<Issue> sourceIssues)
    {
        return check(this.sourceCheck, sourceIssues);
    }
    private boolean checkDestinationIssues(Collection<Issue> destinationIssues)
    {
        return check(this.destinationCheck, destinationIssues);
    }

    /**
     * Stops at the first issue the function rejects; an empty collection passes.
     */
    private boolean check(Function<Issue, Boolean> function, Collection<Issue> issues)
    {
        if (function != null)
        {
            for (Issue issue : issues)
            {
               if (!function.apply(issue))
               {
                   return false;
               }
            }
        }
        return true;
    }

    public String getRestrictionNotSatisfiedMessage()
    {
        return restrictionNotSatisfiedMessage;
    }

}
