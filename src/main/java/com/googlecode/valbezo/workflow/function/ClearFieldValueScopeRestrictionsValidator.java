/*
 * Defines which scope combinations the clear-field-value post function accepts. The constructor
 * builds six ScopeRestriction values, three for the parent scope and three for the epic scope, and
 * hands them to ScopeRestrictionsValidator. Each names a scope type, two targets, a predicate per
 * target and a message.
 */
package com.googlecode.valbezo.workflow.function;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestriction;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClearFieldValueScopeRestrictionsValidator extends ScopeRestrictionsValidator {

    /**
     * EpicHelper is captured by the method reference and lambdas below, so its epic checks run
     * when a predicate is tested, not at construction.
     */
    @Autowired
    public ClearFieldValueScopeRestrictionsValidator(EpicHelper epicHelper){
        super(
            new ScopeRestriction(
                    ScopeType.PARENT,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    ScopeTarget.SUB_TASK,
                    issueInTransition-> !issueInTransition.getIssueType().isSubTask(),
                    subTask -> true,
                    "Issue in transition must be a parent."
            ),
            new ScopeRestriction(
                    ScopeType.PARENT,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    ScopeTarget.PARENT,
                    issueInTransition-> issueInTransition.getIssueType().isSubTask(),
                    parent -> true,
                    "Issue in transition must be a sub task."
            ),
            new ScopeRestriction(
                    ScopeType.PARENT,
                    ScopeTarget.PARENT,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    parent -> true,
                    issueInTransition-> issueInTransition.getIssueType().isSubTask(),
                    "Issue in transition must be a sub task."
            ),

            new ScopeRestriction(
                    ScopeType.EPIC,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    ScopeTarget.ISSUE_IN_EPIC,
                    epicHelper::isEpic,
                    linkedIssue -> true,
                    "Issue in transition must be an epic."
            ),
            new ScopeRestriction(
                    ScopeType.EPIC,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    ScopeTarget.EPIC,
                    issueInTransition-> epicHelper.isIssueInEpic(issueInTransition),
                    epic -> true,
                    "Issue in transition must be within an epic."
            ),
            new ScopeRestriction(
                    ScopeType.EPIC,
                    ScopeTarget.EPIC,
                    ScopeTarget.ISSUE_IN_TRANSITION,
                    epic -> true,
                    issueInTransition-> epicHelper.isIssueInEpic(issueInTransition),
                    "Issue in transition must be within an epic."
            )


        );
    }

}
