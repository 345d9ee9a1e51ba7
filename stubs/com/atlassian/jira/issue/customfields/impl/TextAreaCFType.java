/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class TextAreaCFType implements CustomFieldType<String, String> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
    }

    @Override
    public String getName() {
        return "Text Field (multi-line)";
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
