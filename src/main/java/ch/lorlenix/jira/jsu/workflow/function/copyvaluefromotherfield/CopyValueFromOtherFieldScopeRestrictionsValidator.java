/*
 * Declares the six scope restrictions checked before any value is copied. Each restriction pairs a
 * scope type and two targets with one predicate per target, and it carries the message that the
 * post function logs before it stops. The parent rules check the sub-task flag of the issue type,
 * and the epic rules ask EpicHelper whether an issue is an epic or lies within one.
 */
package ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestriction;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CopyValueFromOtherFieldScopeRestrictionsValidator extends ScopeRestrictionsValidator {
    @Autowired
    public CopyValueFromOtherFieldScopeRestrictionsValidator(EpicHelper epicHelper) {
        // Each predicate tests the issue in the same position as its target, and issue -> true
        // means no check on that side. For example, with scope type PARENT copying from the issue
        // in transition to its sub-tasks, an issue in transition that is itself a sub-task fails
        // the first predicate, so nothing is copied.
        super(new ScopeRestriction(ScopeType.PARENT, ScopeTarget.ISSUE_IN_TRANSITION, ScopeTarget.SUB_TASK,
                        issue -> !issue.getIssueType().isSubTask(),
                        issue -> true,
                        "Issue in transition must be a parent."),
                new ScopeRestriction(ScopeType.PARENT, ScopeTarget.ISSUE_IN_TRANSITION, ScopeTarget.PARENT,
                        issue -> issue.getIssueType().isSubTask(),
                        issue -> true,
                        "Issue in transition must be a sub task."),
                new ScopeRestriction(ScopeType.PARENT, ScopeTarget.PARENT, ScopeTarget.ISSUE_IN_TRANSITION,
                        issue -> true,
                        issue -> issue.getIssueType().isSubTask(),
                        "Issue in transition must be a sub task."),
                new ScopeRestriction(ScopeType.EPIC, ScopeTarget.ISSUE_IN_TRANSITION, ScopeTarget.ISSUE_IN_EPIC,
                        epicHelper::isEpic,
                        issue -> true,
                        "Issue in transition must be an epic."),
                new ScopeRestriction(ScopeType.EPIC, ScopeTarget.ISSUE_IN_TRANSITION, ScopeTarget.EPIC,
                        epicHelper::isIssueInEpic,
                        issue -> true,
                        "Issue in transition must be within an epic."),
                new ScopeRestriction(ScopeType.EPIC, ScopeTarget.EPIC, ScopeTarget.ISSUE_IN_TRANSITION,
                        issue -> true,
                        epicHelper::isIssueInEpic,
                        "Issue in transition must be within an epic."));
    }
}
