/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.security;

public class IssueSecurityLevel {

    private final Long id;
    private final String name;
    private final Long schemeId;

    public IssueSecurityLevel(Long id, String name, Long schemeId) {
        this.id = id;
        this.name = name;
        this.schemeId = schemeId;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The id of the issue security scheme that the level belongs to. */
    public Long getSchemeId() {
        return schemeId;
    }
}
