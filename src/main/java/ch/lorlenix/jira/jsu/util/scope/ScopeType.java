package ch.lorlenix.jira.jsu.util.scope;

/**
 * Defines the type of scope of issues that shall be updated not only the issue in transition.<br/>
 * Configure if an action shall be applied on multiple items or on the issue in transition.<br/>
 * This enum is used for user configurations only.
 */
public enum ScopeType {
	/**
	 * A missing or ISSUE_IN_TRANSITION target gives the issue in transition for every type.
	 */
	NONE,
	SAME,
	ISSUE_LINKING,
	PARENT,
	EPIC,
	JQL
}
