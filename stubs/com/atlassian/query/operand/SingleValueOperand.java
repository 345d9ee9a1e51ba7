/*
 * Stand-in for the host (Jira query model): only what the plug-in calls. Not the real API.
 */
package com.atlassian.query.operand;

/** One value, as written in the query (words, numbers and quoted strings alike). */
public class SingleValueOperand implements Operand {

    private final String stringValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
