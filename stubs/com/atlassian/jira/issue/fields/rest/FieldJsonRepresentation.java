/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

public class FieldJsonRepresentation {

    private final JsonData standardData;

    public FieldJsonRepresentation(JsonData standardData) {
        this.standardData = standardData;
    }

    public JsonData getStandardData() {
        return standardData;
    }
}
