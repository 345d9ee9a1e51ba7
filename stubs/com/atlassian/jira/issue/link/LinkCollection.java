/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.link;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/** The links of one issue, with the issues at their other ends. */
public class LinkCollection {

    private final List<IssueLink> inwardLinks;
    private final List<IssueLink> outwardLinks;

    public LinkCollection(List<IssueLink> inwardLinks, List<IssueLink> outwardLinks) {
        this.inwardLinks = inwardLinks;
        this.outwardLinks = outwardLinks;
    }

    private static Issue issue(Long id) {
        return ComponentAccessor.getIssueManager().getIssueObject(id);
    }

    /** The destinations of the outward links of the named link type. */
    public List<Issue> getOutwardIssues(String linkTypeName) {
        List<Issue> issues = new ArrayList<>();
        for (IssueLink link : outwardLinks) {
            if (link.getIssueLinkType().getName().equals(linkTypeName)) {
                issues.add(issue(link.getDestinationId()));
            }
        }
        return issues;
    }

    /** The sources of the inward links of the named link type. */
    public List<Issue> getInwardIssues(String linkTypeName) {
        List<Issue> issues = new ArrayList<>();
        for (IssueLink link : inwardLinks) {
            if (link.getIssueLinkType().getName().equals(linkTypeName)) {
                issues.add(issue(link.getSourceId()));
            }
        }
        return issues;
    }

    /** The issues at the other end of every link, each once. */
    public Collection<Issue> getAllIssues() {
        Collection<Issue> issues = new LinkedHashSet<>();
        for (IssueLink link : outwardLinks) {
            issues.add(issue(link.getDestinationId()));
        }
        for (IssueLink link : inwardLinks) {
            issues.add(issue(link.getSourceId()));
        }
        return issues;
    }
}
