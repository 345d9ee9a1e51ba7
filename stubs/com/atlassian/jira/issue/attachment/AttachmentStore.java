/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;

import java.io.File;

public class AttachmentStore {

    /** The file that holds the attachment's content. */
    public File getAttachmentFile(Issue issue, Attachment attachment) {
        return attachment.file;
    }
}
