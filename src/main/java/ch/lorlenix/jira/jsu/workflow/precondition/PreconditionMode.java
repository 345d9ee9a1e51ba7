package ch.lorlenix.jira.jsu.workflow.precondition;

/**
 * AbstractPreconditionPluginFactory preselects DISCARD for a newly added precondition.
 */
public enum PreconditionMode {
    /**
     * The (previous) validation / precondition step and its errors will be discarded
     */
    DISCARD,
    /**
     * Will add an AND to a previous validation / precondition step, if any
     */
    AND,
    /**
     * Will add an OR to a previous validation / precondition step, if any
     */
    OR
}
