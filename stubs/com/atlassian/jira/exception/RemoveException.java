/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.exception;

public class RemoveException extends Exception {

    public RemoveException(String message) {
        super(message);
    }
}
