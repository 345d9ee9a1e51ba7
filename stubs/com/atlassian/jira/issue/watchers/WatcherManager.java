/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WatcherManager {

    /**
     * Watchers live only in this in-memory map and are lost with it, unlike Jira, which keeps them
     * in its database.
     */
    private final Map<Long, List<ApplicationUser>> watchersByIssueId = new HashMap<>();

    private List<ApplicationUser> watchers(Issue issue) {
        return watchersByIssueId.computeIfAbsent(issue.getId(), id -> new ArrayList<>());
    }

    public void startWatching(ApplicationUser user, Issue issue) {
        if (!watchers(issue).contains(user)) {
            watchers(issue).add(user);
        }
    }

    public void stopWatching(ApplicationUser user, Issue issue) {
        watchers(issue).remove(user);
    }

    /** The users watching the issue, in the order they started. */
    public List<ApplicationUser> getWatchers(Issue issue, Locale userLocale) {
        return new ArrayList<>(watchers(issue));
    }

    public int getWatcherCount(Issue issue) {
        return watchers(issue).size();
    }

    public Collection<String> getWatcherUserKeys(Issue issue) {
        List<String> keys = new ArrayList<>();
        for (ApplicationUser user : watchers(issue)) {
            keys.add(user.getKey());
        }
        return keys;
    }
}
