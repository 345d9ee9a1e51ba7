/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.customfields.searchers;

import com.atlassian.jira.util.JiraComponentFactory;
import com.atlassian.jira.util.JiraComponentLocator;

/** Searches select fields; the searching itself is done by the host's search service. */
public class SelectSearcher {

    private final JiraComponentFactory componentFactory;
    private final JiraComponentLocator componentLocator;

    public SelectSearcher(JiraComponentFactory componentFactory, JiraComponentLocator componentLocator) {
        this.componentFactory = componentFactory;
        this.componentLocator = componentLocator;
    }
}
