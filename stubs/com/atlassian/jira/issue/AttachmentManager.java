/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Host;

public class AttachmentManager {

    private final Map<Long, Attachment> attachments = new LinkedHashMap<>();
    /**
     * Attachment ids count up from this value in memory for each manager instance, where Jira
     * takes them from its database.
     */
    private long lastId = 10000L;

    public List<Attachment> getAttachments(Issue issue) {
        List<Attachment> found = new ArrayList<>();
        for (Attachment attachment : attachments.values()) {
            if (issue.getId() != null && issue.getId().equals(attachment.getIssueId())) {
                found.add(attachment);
            }
        }
        return found;
    }

    /** Keeps the bean's file as the attachment's content and returns the change item of the issue's "Attachment" field. */
    public ChangeItemBean createAttachment(CreateAttachmentParamsBean bean) throws AttachmentException {
        if (bean.getIssue() == null || bean.getIssue().getId() == null) {
            throw new AttachmentException("An attachment needs a stored issue.");
        }
        Date created = bean.getCreatedTime() != null ? bean.getCreatedTime() : new Date();
        Attachment attachment = new Attachment(++lastId, bean.getIssue().getId(), bean.getFilename(),
                bean.getContentType(), bean.getAuthor(), created, bean.getFile());
        attachments.put(attachment.getId(), attachment);
        return new ChangeItemBean("jira", "Attachment", null, null,
                attachment.getId().toString(), attachment.getFilename());
    }

    /** Attaches a copy of each file of the issue to the issue with the new key; an error for each file that could not be copied. */
    public List<AttachmentError> copyAttachments(Issue issue, ApplicationUser author, String newIssueKey) {
        Issue newIssue = Host.get(IssueManager.class).getIssueObject(newIssueKey);
        List<AttachmentError> errors = new ArrayList<>();
        for (Attachment attachment : getAttachments(issue)) {
            try {
                File copy = File.createTempFile("attachment", null);
                Files.copy(Host.get(AttachmentStore.class).getAttachmentFile(issue, attachment).toPath(), copy.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                createAttachment(new CreateAttachmentParamsBean(copy, attachment.getFilename(),
                        attachment.getMimetype(), author, newIssue, false, false, null, null, false));
            } catch (IOException | AttachmentException e) {
                errors.add(new AttachmentError(attachment.getFilename(), e.toString()));
            }
        }
        return errors;
    }
}
