/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

import standin.Host;

/** Reads the issue types that ConstantsManager keeps. */
public class IssueTypeManager {

    public IssueType getIssueType(String id) {
        return Host.get(ConstantsManager.class).getIssueType(id);
    }

    public Collection<IssueType> getIssueTypes() {
        return Host.get(ConstantsManager.class).getAllIssueTypeObjects();
    }
}
