/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

public class FieldLayoutManager {

    private final FieldLayout defaultFieldLayout = new FieldLayout();

    /** Every issue uses the one default field layout of the stand-in host. */
    public FieldLayout getFieldLayout(Issue issue) {
        return defaultFieldLayout;
    }
}
