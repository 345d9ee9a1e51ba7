/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.link;

public class IssueLink {

    private final Long id;
    private final Long sourceId;
    private final Long destinationId;
    private final Long sequence;
    private final IssueLinkType issueLinkType;

    public IssueLink(Long id, Long sourceId, Long destinationId, Long sequence, IssueLinkType issueLinkType) {
        this.id = id;
        this.sourceId = sourceId;
        this.destinationId = destinationId;
        this.sequence = sequence;
        this.issueLinkType = issueLinkType;
    }

    public Long getId() {
        return id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Long getDestinationId() {
        return destinationId;
    }

    public Long getSequence() {
        return sequence;
    }

    public IssueLinkType getIssueLinkType() {
        return issueLinkType;
    }

    public Long getLinkTypeId() {
        return issueLinkType.getId();
    }

    /** Whether the link is one that the host uses itself, such as the link of a sub-task to its parent. */
    public boolean isSystemLink() {
        return issueLinkType.isSystemLinkType();
    }
}
