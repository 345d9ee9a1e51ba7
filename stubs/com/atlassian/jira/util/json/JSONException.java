/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util.json;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
