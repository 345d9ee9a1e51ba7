/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

/** Whether changed issues are indexed right away; kept per thread, off unless set. */
public class ImportUtils {

    private static final ThreadLocal<Boolean> INDEX_ISSUES = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static boolean isIndexIssues() {
        return INDEX_ISSUES.get();
    }

    public static void setIndexIssues(boolean indexIssues) {
        INDEX_ISSUES.set(indexIssues);
    }
}
