/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operand;

/** EMPTY (or NULL): the field has no value. */
public class EmptyOperand implements Operand {
}
