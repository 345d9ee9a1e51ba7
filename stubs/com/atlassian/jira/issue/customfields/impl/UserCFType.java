/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * A user picker custom field of one user; MultiUserCFType is its kind for several users.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.user.ApplicationUser;

public class UserCFType implements CustomFieldType<ApplicationUser, ApplicationUser> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:userpicker";
    }

    @Override
    public String getName() {
        return "User Picker (single user)";
    }

    /** A user is written as its key. */
    @Override
    public String getStringFromSingularObject(ApplicationUser singularObject) {
        return singularObject != null ? singularObject.getKey() : null;
    }

    @Override
    public ApplicationUser getSingularObjectFromString(String string) {
        return string != null ? ComponentAccessor.getUserManager().getUserByKey(string) : null;
    }
}
