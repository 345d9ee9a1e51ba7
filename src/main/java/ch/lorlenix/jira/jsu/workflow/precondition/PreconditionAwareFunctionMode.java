package ch.lorlenix.jira.jsu.workflow.precondition;

/**
 * This is the supported Mode in which a PreconditionAwareFunction can be executed.
 */
public enum PreconditionAwareFunctionMode {
    /**
     * The Precondition is ignored and the Function will always be executed
     */
    ALWAYS,
    /**
     * The Function is only executed if precondition returns 'True'
     */
    TRUE,
    /**
     * The Function is only executed if precondition returns 'False'
     */
    FALSE
}
