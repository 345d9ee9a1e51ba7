/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Host;

public class IssueLinkManager {

    private final Map<Long, IssueLink> issueLinks = new LinkedHashMap<>();
    private long lastId = 10000L;

    /** Links two issues with a link type of the IssueLinkTypeManager. */
    public void createIssueLink(Long sourceId, Long destinationId, Long issueLinkTypeId, Long sequence,
            ApplicationUser remoteUser) throws CreateException {
        IssueLinkType issueLinkType = Host.get(IssueLinkTypeManager.class).getIssueLinkType(issueLinkTypeId);
        if (issueLinkType == null) {
            throw new CreateException("No issue link type with id " + issueLinkTypeId + ".");
        }
        IssueLink issueLink = new IssueLink(++lastId, sourceId, destinationId, sequence, issueLinkType);
        issueLinks.put(issueLink.getId(), issueLink);
    }

    /** The links that end at the issue. */
    public List<IssueLink> getInwardLinks(Long issueId) {
        List<IssueLink> found = new ArrayList<>();
        for (IssueLink issueLink : issueLinks.values()) {
            if (issueLink.getDestinationId().equals(issueId)) {
                found.add(issueLink);
            }
        }
        return found;
    }

    /** The links that start at the issue. */
    public List<IssueLink> getOutwardLinks(Long issueId) {
        List<IssueLink> found = new ArrayList<>();
        for (IssueLink issueLink : issueLinks.values()) {
            if (issueLink.getSourceId().equals(issueId)) {
                found.add(issueLink);
            }
        }
        return found;
    }

    /** Every link of the issue, outward ones first. */
    public Collection<IssueLink> getIssueLinks(Long issueId) {
        List<IssueLink> found = getOutwardLinks(issueId);
        found.addAll(getInwardLinks(issueId));
        return found;
    }

    public LinkCollection getLinkCollection(Issue issue, ApplicationUser remoteUser) {
        return new LinkCollection(getInwardLinks(issue.getId()), getOutwardLinks(issue.getId()));
    }

    public void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) {
        issueLinks.remove(issueLink.getId());
    }

    /** Removes every link of the issue and returns how many there were. */
    public int removeIssueLinks(Issue issue, ApplicationUser remoteUser) {
        Collection<IssueLink> links = getIssueLinks(issue.getId());
        for (IssueLink issueLink : links) {
            issueLinks.remove(issueLink.getId());
        }
        return links.size();
    }

    /** The host setting "jira.option.issuelinking", on by default. */
    public boolean isLinkingEnabled() {
        return Host.get(ApplicationProperties.class).getOption("jira.option.issuelinking");
    }
}
