/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.util.Date;

public class Attachment {

    private final Long id;
    private final Long issueId;
    private final String filename;
    private final String mimetype;
    private final ApplicationUser author;
    private final Date created;
    /** Where the content lies; read by the AttachmentStore. */
    final File file;

    public Attachment(Long id, Long issueId, String filename, String mimetype, ApplicationUser author, Date created,
            File file) {
        this.id = id;
        this.issueId = issueId;
        this.filename = filename;
        this.mimetype = mimetype;
        this.author = author;
        this.created = created;
        this.file = file;
    }

    public Long getId() {
        return id;
    }

    public Long getIssueId() {
        return issueId;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimetype;
    }
}
