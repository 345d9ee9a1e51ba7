/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {

    public JqlParseException(String message) {
        super(message);
    }
}
