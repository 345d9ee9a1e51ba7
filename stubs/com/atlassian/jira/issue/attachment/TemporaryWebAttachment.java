/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment;

public class TemporaryWebAttachment {

    private final TemporaryAttachmentId temporaryAttachmentId;
    private final String filename;
    private final String contentType;

    /**
     * Unlike Jira's, this stub keeps no form token, size or creation time.
     */
    public TemporaryWebAttachment(TemporaryAttachmentId temporaryAttachmentId, String filename, String contentType) {
        this.temporaryAttachmentId = temporaryAttachmentId;
        this.filename = filename;
        this.contentType = contentType;
    }

    public TemporaryAttachmentId getTemporaryAttachmentId() {
        return temporaryAttachmentId;
    }

    public String getFilename() {
        return filename;
    }

    public String getContentType() {
        return contentType;
    }
}
