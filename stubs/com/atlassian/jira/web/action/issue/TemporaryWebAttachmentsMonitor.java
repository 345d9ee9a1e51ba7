/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.web.action.issue;

/** The files a user has uploaded but not yet attached; not there yet in the stand-in host. */
public class TemporaryWebAttachmentsMonitor {

    /** Called by the plug-in through reflection. */
    public Object getById(String temporaryAttachmentId) {
        throw new UnsupportedOperationException("temporary web attachments are not there yet in the stand-in host");
    }
}
