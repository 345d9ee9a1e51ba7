/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

public class IssueIndexManager implements IssueIndexingService {

    private boolean held;

    /** The stand-in host keeps no search index, so there is nothing to bring up to date. */
    @Override
    public void reIndex(Issue issue) {
    }

    public boolean isHeld() {
        return held;
    }

    public void hold() {
        held = true;
    }

    public void release() {
        held = false;
    }
}
