/*
 * Stand-in for the host (Jira): a system field. Its class name tells which Issue getter and setter
 * hold its value, as the plug-in's SystemFieldReflectionHelper reads it.
 */
package com.atlassian.jira.issue.fields;

import standin.SystemField;

public class SummarySystemField extends SystemField {

    public SummarySystemField() {
        super("summary", "Summary");
    }
}
