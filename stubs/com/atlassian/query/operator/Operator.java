/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="),
    NOT_EQUALS("!="),
    IN("in"),
    NOT_IN("not in"),
    LIKE("~"),
    NOT_LIKE("!~"),
    IS("is"),
    IS_NOT("is not"),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<=");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    /** The operator as it is written in JQL. */
    public String getDisplayString() {
        return displayString;
    }
}
