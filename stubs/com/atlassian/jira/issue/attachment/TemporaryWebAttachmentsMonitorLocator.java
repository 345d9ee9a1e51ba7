/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.web.action.issue.TemporaryWebAttachmentsMonitor;

import standin.Host;

public class TemporaryWebAttachmentsMonitorLocator {

    /** The host's one monitor of temporary web attachments. */
    public TemporaryWebAttachmentsMonitor getOrCreate() {
        return Host.get(TemporaryWebAttachmentsMonitor.class);
    }
}
