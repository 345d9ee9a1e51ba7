/*
 * Names the roles a check can run in, and CheckContext uses it to choose which issue is read.
 */
package ch.lorlenix.jira.jsu.workflow.check;

public enum CheckMode {
  CONDITION,
  VALIDATOR,
  FUNCTION, PRECONDITION_VALIDATOR, PRECONDITION_FUNCTION
}
