/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment.store;

import com.atlassian.jira.issue.attachment.TemporaryAttachmentId;
import com.atlassian.jira.web.action.issue.TemporaryWebAttachmentsMonitor.Found;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** Keeps uploaded files in a temp folder, named by their temporary id. */
public class LocalTemporaryFileStore {

    private final File folder;

    public LocalTemporaryFileStore() throws IOException {
        folder = Files.createTempDirectory("temporary-attachments").toFile();
    }

    /** Stores an upload and gives its temporary id. */
    public TemporaryAttachmentId createTemporaryFile(InputStream stream, long size) throws IOException {
        TemporaryAttachmentId id = new TemporaryAttachmentId(UUID.randomUUID().toString());
        Files.copy(stream, new File(folder, id.toStringId()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return id;
    }

    /** Called by the plug-in through reflection. */
    public Found<File> getTemporaryAttachmentFile(TemporaryAttachmentId id) {
        File file = new File(folder, id.toStringId());
        return new Found<>(file.isFile() ? file : null);
    }
}
