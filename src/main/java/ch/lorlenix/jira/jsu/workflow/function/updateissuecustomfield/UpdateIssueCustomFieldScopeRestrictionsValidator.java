package ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestriction;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks that the issue in transition fits the chosen scope type and destination target. The
 * value is set on the destination issues only, so every rule matches any source target (null) and
 * checks the issue in transition in the source position.
 */
@Component
public class UpdateIssueCustomFieldScopeRestrictionsValidator extends ScopeRestrictionsValidator {

    @Autowired
    public UpdateIssueCustomFieldScopeRestrictionsValidator(EpicHelper epicHelper) {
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
            // --- Epic to issues restriction ---
            new ScopeRestriction(ScopeType.EPIC, null, ScopeTarget.ISSUE_IN_EPIC,
                epicHelper::isEpic,
                issue -> true,
                "Issue in transition must be an epic."
            ),
            // --- Issue to epic restriction ---
            new ScopeRestriction(ScopeType.EPIC, null, ScopeTarget.EPIC,
                epicHelper::isIssueInEpic,
                issue -> true,
                "Issue in transition must be within an epic."
            )
        );
    }

}
