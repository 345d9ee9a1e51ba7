/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.priority;

public class Priority implements com.atlassian.jira.issue.IssueConstant {

    private final String id;
    private final String name;
    private final Long sequence;

    public Priority(String id, String name, Long sequence) {
        this.id = id;
        this.name = name;
        this.sequence = sequence;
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

    /** The name in the given locale; the stand-in has no translations, so always the name. */
    public String getNameTranslation(String locale) {
        return name;
    }
}
