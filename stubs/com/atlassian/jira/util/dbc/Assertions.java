/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util.dbc;

public class Assertions {

    /** Hands back the value, or throws IllegalArgumentException naming it when it is null. */
    public static <T> T notNull(String name, T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " should not be null!");
        }
        return value;
    }
}
