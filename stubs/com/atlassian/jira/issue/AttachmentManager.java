/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.util.AttachmentException;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AttachmentManager {

    private final Map<Long, Attachment> attachments = new LinkedHashMap<>();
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

    public List<ChangeItemBean> copyAttachments(Issue issue, ApplicationUser author, String newIssueKey) {
        throw new UnsupportedOperationException("Copying attachments is not there yet in the stand-in host");
    }
}
