/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The files users have uploaded on a screen but not yet attached, by temporary id. */
public class TemporaryWebAttachmentsMonitor {

    private final Map<String, TemporaryWebAttachment> attachments = new ConcurrentHashMap<>();

    /** Stand-in: how the host (or a test) records an upload. */
    public void add(TemporaryWebAttachment attachment) {
        attachments.put(attachment.getTemporaryAttachmentId().toStringId(), attachment);
    }

    /** Called by the plug-in through reflection. */
    public Found<TemporaryWebAttachment> getById(String temporaryAttachmentId) {
        return new Found<>(attachments.get(temporaryAttachmentId));
    }

    /** What a lookup found, or nothing; the plug-in reads it through reflection. */
    public static final class Found<T> {

        private final T value;

        public Found(T value) {
            this.value = value;
        }

        public T getOrNull() {
            return value;
        }
    }
}
