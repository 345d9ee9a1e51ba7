/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.WorkflowException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

import standin.Host;
import standin.WorkflowEngine;

public class IssueManager {

    private final Map<Long, MutableIssue> issues = new LinkedHashMap<>();
    private final Map<String, Long> lastNumbers = new HashMap<>();
    private long lastId = 10000L;

    public MutableIssue getIssueObject(Long id) {
        return issues.get(id);
    }

    public MutableIssue getIssueObject(String key) {
        for (MutableIssue issue : issues.values()) {
            if (key.equals(issue.getKey())) {
                return issue;
            }
        }
        return null;
    }

    /** Every issue the host holds, as the host's search reads them. */
    public List<MutableIssue> getIssueObjects() {
        return new ArrayList<>(issues.values());
    }

    public MutableIssue getIssueObjectByWorkflow(Long workflowId) throws GenericEntityException {
        for (MutableIssue issue : issues.values()) {
            if (workflowId != null && workflowId.equals(issue.getWorkflowId())) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Stores the MutableIssue given as "issue" under a new id, and a key made from the project key
     * given as "pkey" (or the issue's project) and the next number in that project.
     */
    public Issue createIssueObject(ApplicationUser remoteUser, Map<String, Object> fields) throws CreateException {
        Object given = fields.get("issue");
        if (!(given instanceof MutableIssue)) {
            throw new CreateException("No issue to create was given.");
        }
        MutableIssue issue = (MutableIssue) given;
        String projectKey = (String) fields.get("pkey");
        if (projectKey == null && issue.getProjectObject() != null) {
            projectKey = issue.getProjectObject().getKey();
        }
        long number = lastNumbers.getOrDefault(projectKey, 0L) + 1;
        lastNumbers.put(projectKey, number);
        issue.setId(++lastId);
        issue.setNumber(number);
        issue.setKey(projectKey + "-" + number);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (issue.getCreated() == null) {
            issue.setCreated(now);
        }
        if (issue.getUpdated() == null) {
            issue.setUpdated(now);
        }
        if (issue.getCreator() == null) {
            issue.setCreator(remoteUser);
        }
        issue.resetModifiedFields();
        issues.put(issue.getId(), issue);
        try {
            WorkflowEngine.createEntry(issue, remoteUser, fields);
        } catch (WorkflowException e) {
            throw new CreateException(e.getMessage(), e);
        }
        return issue;
    }

    /** Stores the issue with its changes and a new update time. */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption,
            boolean sendMail) {
        // The event option and sendMail are ignored, and the modified fields are cleared without
        // writing change history, whereas Jira records history for the changed fields and
        // dispatches an event unless the option says not to.
        issue.setUpdated(new Timestamp(System.currentTimeMillis()));
        issue.resetModifiedFields();
        issues.put(issue.getId(), issue);
        return issue;
    }

    /** The comments of the issue ("IssueComments") as entity rows: id, author, body, created. */
    public List<GenericValue> getEntitiesByIssueObject(String relationName, Issue issue) throws GenericEntityException {
        // Only the comment relation is known here, whereas Jira reads any relation of the issue
        // entity from its database, and its comment rows carry more columns than the four built
        // below.
        if (!"IssueComments".equals(relationName)) {
            throw new GenericEntityException("the stand-in host has no relation " + relationName);
        }
        List<GenericValue> rows = new ArrayList<>();
        for (Comment comment : Host.get(CommentManager.class).getComments(issue)) {
            Map<String, Object> row = new HashMap<>();
            row.put("id", comment.getId());
            row.put("author", comment.getAuthorApplicationUser() != null ? comment.getAuthorApplicationUser().getKey() : null);
            row.put("body", comment.getBody());
            row.put("created", comment.getCreated());
            rows.add(new GenericValue(row));
        }
        return rows;
    }

    List<Issue> getSubTaskObjects(Long parentId) {
        List<Issue> subTasks = new ArrayList<>();
        for (MutableIssue issue : issues.values()) {
            Issue parent = issue.getParentObject();
            if (parentId != null && parent != null && parentId.equals(parent.getId())) {
                subTasks.add(issue);
            }
        }
        return subTasks;
    }
}
