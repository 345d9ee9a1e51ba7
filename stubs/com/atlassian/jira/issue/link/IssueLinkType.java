/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.link;

public class IssueLinkType {

    private final Long id;
    private final String name;
    private final String outward;
    private final String inward;
    private final String style;

    /** style: null for a link type of users, "jira_..." for one that the host uses itself (e.g. sub-tasks). */
    public IssueLinkType(Long id, String name, String outward, String inward, String style) {
        this.id = id;
        this.name = name;
        this.outward = outward;
        this.inward = inward;
        this.style = style;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** How a link of this type reads from its source, e.g. "blocks". */
    public String getOutward() {
        return outward;
    }

    /** How a link of this type reads from its destination, e.g. "is blocked by". */
    public String getInward() {
        return inward;
    }

    boolean isSystemLinkType() {
        return style != null && style.startsWith("jira_");
    }
}
