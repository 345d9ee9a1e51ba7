/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

/** One page of the issues found, and how many were found in all. */
public class SearchResults {

    private final List<Issue> results;
    private final int total;

    public SearchResults(List<Issue> results, int total) {
        this.results = new ArrayList<>(results);
        this.total = total;
    }

    /** The plug-in reads this one by reflection. */
    public List<Issue> getResults() {
        return results;
    }

    public int getTotal() {
        return total;
    }
}
