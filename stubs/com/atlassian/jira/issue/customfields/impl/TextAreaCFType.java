/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

public class TextAreaCFType extends GenericTextCFType {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:textarea";
    }

    @Override
    public String getName() {
        return "Text Field (multi-line)";
    }
}
