/*
 * Registers four scope restrictions for the linked transition function, covering parent to
 * sub-task, sub-task to parent, epic to its issues and issue to its epic. Each one pairs a scope
 * type and target with a check on the issue in transition and the message to show when that check
 * fails. The second check in every restriction accepts any issue. The epic checks are delegated to
 * the injected EpicHelper.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedtransition;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestriction;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinkedTransitionScopeRestrictionsValidator extends ScopeRestrictionsValidator {

    @Autowired
    public LinkedTransitionScopeRestrictionsValidator(EpicHelper epicHelper) {
        super(
            // --- Parent to sub-tasks restriction ---
            new ScopeRestriction(ScopeType.PARENT, null, ScopeTarget.SUB_TASK,
                issue -> !issue.getIssueType().isSubTask(),
                issue -> true,
                "Issue in transition must be a parent."
            ),
            // --- Sub-task to parent restriction ---
            new ScopeRestriction(ScopeType.PARENT, null, ScopeTarget.PARENT,
                issue -> issue.getIssueType().isSubTask(),
                issue -> true,
                "Issue in transition must be a sub task."
            ),
            // --- Epic to Issues restriction ---
            new ScopeRestriction(ScopeType.EPIC, null, ScopeTarget.ISSUE_IN_EPIC,
                epicHelper::isEpic,
                issue -> true,
                "Issue in transition must be an epic."
            ),
            // --- Issue to Epic restriction ---
            new ScopeRestriction(ScopeType.EPIC, null, ScopeTarget.EPIC,
                epicHelper::isIssueInEpic,
                issue -> true,
                "Issue in transition must be within an epic."
            )
        );
    }

}
