/*
 * Immutable set of options that IssueDeepCopier reads during a copy: the acting user, which extras
 * (comments, attachments, subtasks) to bring along, a notification flag and an optional field that
 * receives the source issue's key.
 */
package ch.lorlenix.jira.jsu.util.issuedeepcopier;

import com.atlassian.jira.user.ApplicationUser;

public class DeepCopySettings {
    /**
     * Acting user for issue creation, field writes, subtask linking and attachment copying in
     * IssueDeepCopier.
     */
    private final ApplicationUser user;
    private final boolean copyCommentsEnabled;
    private final boolean copyAttachmentsEnabled;
    private final boolean copySubTasksEnabled;
    /**
     * Only forwarded into the creation parameter map under the key "sendBulkNotification"; this
     * class does not act on it.
     */
    private final boolean sendBulkNotification;
    /**
     * Id of the field that gets the source issue's key on each copy; copyIssue skips that write
     * when this is null or empty.
     */
    private final String originalKeyCopyFieldId;

    public DeepCopySettings(ApplicationUser user, boolean copyCommentsEnabled, boolean copyAttachmentsEnabled, boolean copySubTasksEnabled, boolean sendBulkNotification, String originalKeyCopyFieldId) {
        this.user = user;
        this.copyCommentsEnabled = copyCommentsEnabled;
        this.copyAttachmentsEnabled = copyAttachmentsEnabled;
        this.copySubTasksEnabled = copySubTasksEnabled;
        this.sendBulkNotification = sendBulkNotification;
        this.originalKeyCopyFieldId = originalKeyCopyFieldId;
    }

    public ApplicationUser getUser() {
        return user;
    }

    public boolean isCopyCommentsEnabled() {
        return copyCommentsEnabled;
    }

    public boolean isCopyAttachmentsEnabled() {
        return copyAttachmentsEnabled;
    }

    public boolean isCopySubTasksEnabled() {
        return copySubTasksEnabled;
    }

    public boolean isSendBulkNotification() {
        return sendBulkNotification;
    }

    public String getOriginalKeyCopyFieldId() {
        return originalKeyCopyFieldId;
    }
}
