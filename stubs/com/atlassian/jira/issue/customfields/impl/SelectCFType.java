/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;

import standin.Host;

public class SelectCFType implements MultipleSettableCustomFieldType<Option, Option> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:select";
    }

    @Override
    public String getName() {
        return "Select List (single choice)";
    }

    /** An option is written as its id. */
    @Override
    public String getStringFromSingularObject(Option singularObject) {
        return singularObject != null ? String.valueOf(singularObject.getOptionId()) : null;
    }

    @Override
    public Option getSingularObjectFromString(String string) {
        try {
            return string != null ? Host.get(OptionsManager.class).findByOptionId(Long.valueOf(string.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
