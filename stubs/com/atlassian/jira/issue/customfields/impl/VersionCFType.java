/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.version.Version;

public class VersionCFType extends AbstractMultiCFType<Version> {

    @Override
    public String getKey() {
        return "com.atlassian.jira.plugin.system.customfieldtypes:multiversion";
    }

    @Override
    public String getName() {
        return "Version Picker (multiple versions)";
    }

    /** A version is written as its id. */
    @Override
    public String getStringFromSingularObject(Version singularObject) {
        return singularObject != null ? String.valueOf(singularObject.getId()) : null;
    }

    @Override
    public Version getSingularObjectFromString(String string) {
        try {
            return string != null ? ComponentAccessor.getVersionManager().getVersion(Long.valueOf(string.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
