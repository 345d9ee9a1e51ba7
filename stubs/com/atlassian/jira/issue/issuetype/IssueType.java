/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.issuetype;

/**
 * Holds an issue type's id, name, sequence and sub-task flag, all fixed when constructed.
 */
public class IssueType implements com.atlassian.jira.issue.IssueConstant {

    private final String id;
    private final String name;
    private final Long sequence;
    private final boolean subTask;

    public IssueType(String id, String name, Long sequence, boolean subTask) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
        this.subTask = subTask;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Long getSequence() {
        return sequence;
    }

    public boolean isSubTask() {
        return subTask;
    }
}
