package ch.lorlenix.jira.jsu.util.scope;

/**
 * Defines the future target we want the scope to target. This target transfers the Issue to a Collection<Issue>.
 */
public enum ScopeTarget {
    /**
     * ISSUE_IN_TRANSITION always resolves to the issue itself, whatever the scope type.
     */
    ISSUE_IN_TRANSITION,
    LINK_END,
    PARENT,
    SUB_TASK,
    EPIC,
    ISSUE_IN_EPIC,
    JQL
}
