/*
 * Reads and changes the links of a Jira issue for one link end, meaning a link type and a
 * direction. getLinkedIssues takes the link collection the user can see from IssueLinkManager and
 * picks issues by direction and type name; the field-value methods then hand those issues to
 * IssueUtil. updateLinks compares the currently linked issues with a wanted collection and removes
 * and creates links until the two match. Link creation and lookup turn the direction into source
 * and destination order, with the given issue as the link's destination for INWARD. An issue
 * without a key is treated as having no links.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.IssueUtil;
import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.service.LinkEnd.LinkDirection;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LinkedIssueUtilImpl implements LinkedIssueUtil {

    private final static Logger LOG = Logger.getLogger(LinkedIssueUtilImpl.class);

    private final IssueLinkManager issueLinkManager;
    private final FieldTypeConverter fieldTypeConverter;
    private final WorkflowUtils workflowUtils;
    private final IssueUtil issueUtil;


    @Autowired
    public LinkedIssueUtilImpl(@ComponentImport IssueLinkManager issueLinkManager,
                               FieldTypeConverter fieldTypeConverter,
                               WorkflowUtils workflowUtils,
                               IssueUtil issueUtil
                               ) {

        this.issueLinkManager = issueLinkManager;
        this.fieldTypeConverter = fieldTypeConverter;
        this.workflowUtils = workflowUtils;
        this.issueUtil = issueUtil;
    }

    /**
     * Passes null as the value type, where getFieldStringValues passes String.class.
     */
    @Override
    public <T> Collection<T> getFieldValues(final Issue linkSourceIssue, final LinkEnd linkEnd, final Field field, final ApplicationUser user) {
        final Collection<Issue> linkedIssues = getLinkedIssues(linkSourceIssue, linkEnd, user);

        return issueUtil.getValues(linkedIssues, field, null);
    }

    @Override
    public Collection<String> getFieldStringValues(final Issue linkSourceIssue, final LinkEnd linkEnd, final Field field, final ApplicationUser user) {
        final Collection<Issue> linkedIssues = getLinkedIssues(linkSourceIssue, linkEnd, user);
        return issueUtil.getValues(linkedIssues, field, String.class);
    }

    @Override
    public Collection<Issue> getLinkedIssues(final Issue linkSourceIssue, final LinkEnd linkEnd, final ApplicationUser user) {
        // Validate.notNull throws IllegalArgumentException, so a null issue or user fails here,
        // while a null linkEnd only yields an empty list.
        Validate.notNull(linkSourceIssue, "No source issue (null)!");
        Validate.notNull(user, "No user (null)!");
        if (linkEnd == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No link end specified.");
            }
            return Collections.emptyList();
        }
        // An issue without a key has not been stored yet, so it cannot have links.
        if (linkSourceIssue.getKey() == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("LinkedIssueUtil called in create transition.");
            }
            return Collections.emptyList();
        }

        Collection<Issue> result = null;

        final LinkCollection linkCollection = issueLinkManager.getLinkCollection(linkSourceIssue, user);
        assert linkCollection != null;
        // OUTWARD and INWARD filter by the link type's name; ANY returns every linked issue of
        // every type in both directions. The default branch leaves result null.
        switch (linkEnd.getLinkDirection()) {
            case OUTWARD:
                result = linkCollection.getOutwardIssues(linkEnd.getLinkType().getName());
                break;
            case INWARD:
                result = linkCollection.getInwardIssues(linkEnd.getLinkType().getName());
                break;
            case ANY:
                result = linkCollection.getAllIssues();
                break;
            default:
                break;
        }

        // A null result, from the default branch or from the link collection, is turned into an
        // empty list, so callers never receive null.
        if (result != null) {
            if (LOG.isDebugEnabled()) {
                final String issueKeys = result.stream().map(Issue::getKey).collect(Collectors.joining(","));
                LOG.debug("Found " + result.size() + " linked issues. [" + issueKeys + "]");
            }
            return result;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("No linked issues found. Source issue: " + linkSourceIssue.getKey() + ". Link end " + linkEnd.getUserfriendlyName());
        }
        return Collections.emptyList();

    }

    /**
     * Deletes every link of the end's type in the end's direction; a null issue or link end, or an
     * issue without a key, only logs.
     */
    @Override
    public void removeExistingLinks(final Issue linkSourceIssue, final LinkEnd linkEnd, final ApplicationUser user) {
        Validate.notNull(user, "No user (null)!");
        if (linkSourceIssue != null) {
            if (linkEnd != null) {
                if (linkSourceIssue.getKey() == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("LinkedIssueUtil called in create transition.");
                    }
                } else {
                    final List<IssueLink> issueLinks;
                    // Any direction other than INWARD reads outward links; the assert checks this
                    // only when assertions are enabled.
                    if (LinkDirection.INWARD == linkEnd.getLinkDirection()) {
                        issueLinks = issueLinkManager.getInwardLinks(linkSourceIssue.getId());
                    } else {
                        assert LinkDirection.OUTWARD == linkEnd.getLinkDirection();
                        issueLinks = issueLinkManager.getOutwardLinks(linkSourceIssue.getId());
                    }
                    for (IssueLink issueLink : issueLinks) {
                        // Matches on the IssueLinkType itself, so links of other types in the same
                        // direction are kept.
                        if (linkEnd.getLinkType().equals(issueLink.getIssueLinkType())) {
                            issueLinkManager.removeIssueLink(issueLink, user);
                        }
                    }

                }
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No link end.");
                }
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No source issue.");
            }
        }

    }

    /**
     * Applies the difference between the two sets: with issues A and B linked and new issues {B,
     * C}, the link to A is removed, a link to C is created and B is untouched. Membership relies
     * on Issue.equals, and newLinkedIssues must not be null.
     */
    @Override
    public void updateLinks(final Issue issue, final LinkEnd linkEnd, final Collection<Issue> newLinkedIssues, final ApplicationUser user) throws RemoveException, CreateException {
        final Collection<Issue> linkedIssuesBefore = getLinkedIssues(issue, linkEnd, user);

        for (Issue aLinkedIssueBefore : linkedIssuesBefore) {
            if (!newLinkedIssues.contains(aLinkedIssueBefore)) {
                removeIssueLink(issue, linkEnd, aLinkedIssueBefore, user);
            }
        }
        for (Issue aNewLinkedIssue : newLinkedIssues) {
            if (!linkedIssuesBefore.contains(aNewLinkedIssue)) {
                createIssueLink(issue, linkEnd, aNewLinkedIssue, user);
            }
        }
    }

    /**
     * When getIssueLink finds nothing, for example with direction ANY, the call only logs and
     * removes nothing.
     */
    private void removeIssueLink(final Issue sourceIssue, final LinkEnd linkEnd, final Issue destinationIssue, final ApplicationUser user) throws RemoveException {
        final IssueLink issueLink = getIssueLink(sourceIssue, linkEnd, destinationIssue);
        if (issueLink != null) {
            issueLinkManager.removeIssueLink(issueLink, user);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("No link of type " + linkEnd + " from " + sourceIssue.getKey() + " to " + destinationIssue.getKey() + ". Nothing to remove.");
            }
        }
    }

    private void createIssueLink(final Issue sourceIssue, final LinkEnd linkEnd, final Issue destinationIssue, final ApplicationUser user)
            throws CreateException {
        createIssueLink(sourceIssue, linkEnd, destinationIssue.getId(), user);
    }

    @Override
    public void createIssueLink(final Issue sourceIssue, final LinkEnd linkEnd, final Long destinationIssueId, final ApplicationUser user)
            throws CreateException {
        // A created link needs a single direction, so ANY fails with CreateException before
        // anything is created.
        if (LinkDirection.ANY == linkEnd.getLinkDirection()) {
            throw new CreateException("Link Direction ANY is not permitted!");
        }

        // For OUTWARD the given issue is the link source; for INWARD the ids are swapped so the
        // other issue becomes the source. The null argument is the link sequence.
        if (LinkDirection.OUTWARD == linkEnd.getLinkDirection()) {
            issueLinkManager.createIssueLink(sourceIssue.getId(), destinationIssueId, linkEnd.getLinkType().getId(), null, user);
        } else {
            assert LinkDirection.INWARD == linkEnd.getLinkDirection();
            issueLinkManager.createIssueLink(destinationIssueId, sourceIssue.getId(), linkEnd.getLinkType().getId(), null, user);
        }
    }

    /**
     * Get issue link from source to destination issue via the given link end if one exists.
     * 
     * @param sourceIssue
     *            the source issue of the link.
     * @param linkEnd
     *            Link type end.
     * @param destinationIssue
     *            the destination issue of the link.
     * 
     * @return issue link or null if issue link does not exist.
     */
    private IssueLink getIssueLink(final Issue sourceIssue, final LinkEnd linkEnd, final Issue destinationIssue) {
        if (LinkDirection.ANY == linkEnd.getLinkDirection()) {
            // no single link can be determined for direction ANY
            return null;
        }

        // Unboxed to a long so the comparisons below compare id values, not Long references.
        final long destinationIssueId = destinationIssue.getId();
        final List<IssueLink> issueLinks;
        if (LinkDirection.INWARD == linkEnd.getLinkDirection()) {
            issueLinks = issueLinkManager.getInwardLinks(sourceIssue.getId());
        } else {
            assert LinkDirection.OUTWARD == linkEnd.getLinkDirection();
            issueLinks = issueLinkManager.getOutwardLinks(sourceIssue.getId());
        }
        // Returns the first link of the matching type whose far end is destinationIssue: for
        // INWARD that far end is the link's source, for OUTWARD its destination.
        for (IssueLink issueLink : issueLinks) {
            if (linkEnd.getLinkType().equals(issueLink.getIssueLinkType())) {
                if (LinkDirection.INWARD == linkEnd.getLinkDirection()) {
                    if (issueLink.getSourceId() == destinationIssueId) {
                        return issueLink;
                    }
                } else {
                    assert LinkDirection.OUTWARD == linkEnd.getLinkDirection();
                    if (issueLink.getDestinationId() == destinationIssueId) {
                        return issueLink;
                    }
                }
            }
        }
        return null;
    }

}
