/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment;

public class TemporaryAttachmentId {

    private final String id;

    public TemporaryAttachmentId(String id) {
        this.id = id;
    }

    public String toStringId() {
        return id;
    }
}
