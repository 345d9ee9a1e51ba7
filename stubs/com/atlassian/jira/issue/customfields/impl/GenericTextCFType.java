/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * A text custom field of one line; TextAreaCFType is its multi-line kind.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class GenericTextCFType implements CustomFieldType<String, String> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:textfield";
    }

    @Override
    public String getName() {
        return "Text Field (single line)";
    }

    @Override
    public String getStringFromSingularObject(String singularObject) {
        return singularObject;
    }

    @Override
    public String getSingularObjectFromString(String string) {
        return string;
    }
}
