/*
 * Stand-in for the host (Jira Software's "Epic Link" field type): only what the plug-in calls. Not
 * the real API. The value of the field is the epic issue, written as its key.
 */
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;

public class EpicLinkCFType implements CustomFieldType<Issue, Issue> {

    @Override
    public String getKey() {
        return "com.pyxis.greenhopper.jira:gh-epic-link";
    }

    @Override
    public String getName() {
        return "Epic Link Relationship";
    }

    @Override
    public String getStringFromSingularObject(Issue epic) {
        return epic == null ? null : epic.getKey();
    }

    @Override
    public Issue getSingularObjectFromString(String key) {
        return ComponentAccessor.getIssueManager().getIssueObject(key);
    }
}
