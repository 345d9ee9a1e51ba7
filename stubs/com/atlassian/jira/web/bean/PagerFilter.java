/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.web.bean;

/** How many results of a search to fetch at most; -1 for all of them. */
public class PagerFilter {

    private final int max;

    public PagerFilter(int max) {
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(-1);
    }

    public int getMax() {
        return max;
    }
}
