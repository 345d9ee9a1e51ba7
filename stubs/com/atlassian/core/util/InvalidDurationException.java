/*
 * Stand-in for the host (Atlassian core): only what the plug-in calls. Not the real API.
 */
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {

    public InvalidDurationException(String message) {
        super(message);
    }
}
