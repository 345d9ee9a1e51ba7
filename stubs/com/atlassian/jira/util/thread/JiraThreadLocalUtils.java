/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util.thread;

import com.atlassian.jira.util.ImportUtils;

import org.apache.log4j.Logger;

import standin.Host;

/**
 * Sets up and clears the per-thread state of the host around work on a thread of its own, which
 * holds the host's stores meanwhile.
 */
public class JiraThreadLocalUtils {

    public static void preCall() {
        Host.STORES.lock();
        ImportUtils.setIndexIssues(false);
    }

    /** The stand-in reports nothing left behind, so the callback is not used. */
    public static void postCall(Logger log, Object warningCallback) {
        ImportUtils.setIndexIssues(false);
        Host.STORES.unlock();
    }
}
