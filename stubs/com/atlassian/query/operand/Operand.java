/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operand;

/** The right-hand side of a terminal clause. */
public interface Operand {
}
