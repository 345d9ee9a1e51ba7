/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.label.Label;

import java.util.Set;

public class LabelsCFType implements CustomFieldType<Set<Label>, Label> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:labels";
    }

    @Override
    public String getName() {
        return "Labels";
    }

    /** A label is written as its text. */
    @Override
    public String getStringFromSingularObject(Label singularObject) {
        return singularObject != null ? singularObject.getLabel() : null;
    }

    /** A label that no issue holds yet: it has neither id nor issue. */
    @Override
    public Label getSingularObjectFromString(String string) {
        return string != null ? new Label(null, null, string) : null;
    }
}
