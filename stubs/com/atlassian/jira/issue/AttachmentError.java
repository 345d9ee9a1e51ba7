/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

/** An attachment that could not be copied, with the reason for the log. */
public class AttachmentError {

    private final String filename;
    private final String logMessage;

    public AttachmentError(String filename, String logMessage) {
        this.filename = filename;
        this.logMessage = logMessage;
    }

    public String getFilename() {
        return filename;
    }

    public String getLogMessage() {
        return logMessage;
    }
}
