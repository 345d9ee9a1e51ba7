/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.component.ComponentAccessor;

public class MultiGroupCFType extends AbstractMultiCFType<Group> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker";
    }

    @Override
    public String getName() {
        return "Group Picker (multiple groups)";
    }

    /** A group is written as its name. */
    @Override
    public String getStringFromSingularObject(Group singularObject) {
        return singularObject != null ? singularObject.getName() : null;
    }

    @Override
    public Group getSingularObjectFromString(String string) {
        return string != null ? ComponentAccessor.getUserManager().getGroup(string) : null;
    }
}
