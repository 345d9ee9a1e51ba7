/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc;

public class EntityNotFoundException extends Exception {

    public EntityNotFoundException(String message) {
        super(message);
    }
}
