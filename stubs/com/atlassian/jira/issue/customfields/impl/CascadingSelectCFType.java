/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.Map;

import standin.Host;

/** Its value maps PARENT_KEY to the parent option and CHILD_KEY to the child option. */
public class CascadingSelectCFType implements CustomFieldType<Map<String, Option>, Option> {

    public static final String PARENT_KEY = null;
    public static final String CHILD_KEY = "1";

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect";
    }

    @Override
    public String getName() {
        return "Select List (cascading)";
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
