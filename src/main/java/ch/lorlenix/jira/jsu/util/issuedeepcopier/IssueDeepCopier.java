/*
 * Creates a copy of a Jira issue, optionally in another project, then carries over custom field
 * values, comments, subtasks and attachments as DeepCopySettings allows. copyIssue clones the
 * source, resets its timestamps, remaps project-scoped components and versions, fixes priority and
 * clears time tracking before creating the new issue, then copies the extras and reindexes.
 * Subtasks go through copyIssue recursively and are linked to the new parent. Most failures are
 * reported to an IssueDeepCopierResultCollector instead of thrown. copyLinks is a separate call
 * that takes a map from old to new issue ids, so links between copied issues can point at the
 * copies.
 */
package ch.lorlenix.jira.jsu.util.issuedeepcopier;

import ch.lorlenix.jira.jsu.service.PriorityService;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.ReIndexer;
import ch.lorlenix.jira.jsu.util.field.ProjectSpecificsConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.AttachmentError;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring component whose fields are all final services set in the constructor; per-copy state
 * travels only through method arguments.
 */
@Component
public class IssueDeepCopier {
    private final IssueFactory issueFactory;
    private final IssueManager issueManager;
    private final IssueService issueService;
    private final CustomFieldManager customFieldManager;
    private final CommentManager commentManager;
    private final SubTaskManager subTaskManager;
    private final AttachmentManager attachmentManager;
    private final IssueLinkManager issueLinkManager;

    private final IssueIndexingService issueIndexingService;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final WorkflowUtils workflowUtils;

    private final PriorityService priorityService;

    private static final Logger LOG = LoggerFactory.getLogger(IssueDeepCopier.class);

    /**
     * Formats for String.format; each %s takes issue keys, a field name or exception text.
     */
    private static final String STR_FMT_COPY_ISSUE_FAILED = "Failed to create issue as copy from %s.";
    private static final String STR_FMT_COPY_SUBTASK_FAILED = "Failed to create subtasks issue link from %s to %s.";
    private static final String STR_FMT_CREATE_LINK_FAILED = "Failed to create issue link between %s and %s.";
    private static final String STR_FMT_SYSTEM_INCONSISTENT = "System inconsistent? %s";
    private static final String STR_FMT_COPY_FIELD_FAILED = "Unable to copy field '%s' for bulk issue copy operation '%s' -> '%s'.";
    /**
     * Used by Validate.notNull, with %s filled by the name of the checked value.
     */
    private static final String STR_FMT_NOT_NULL = "The argument '%s' may not be null.";
    /**
     * SLF4J pattern: the {} slots take the old key, the new key and the elapsed milliseconds.
     */
    private static final String LOG_FMT_COPY_ISSUE_COMPLETION_MS = "copy issue: {} -> {} done. [{}ms]";

    @Inject
    public IssueDeepCopier(@ComponentImport IssueFactory issueFactory,
                           @ComponentImport IssueManager issueManager,
                           @ComponentImport IssueService issueService,
                           @ComponentImport CustomFieldManager customFieldManager,
                           @ComponentImport CommentManager commentManager,
                           @ComponentImport SubTaskManager subTaskManager,
                           @ComponentImport AttachmentManager attachmentManager,
                           @ComponentImport IssueLinkManager issueLinkManager,
                           @ComponentImport @Qualifier("issueIndexingService") IssueIndexingService issueIndexingService,
                           @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                           WorkflowUtils workflowUtils, PriorityService priorityService) {
        this.issueFactory = issueFactory;
        this.issueManager = issueManager;
        this.issueService = issueService;
        this.customFieldManager = customFieldManager;
        this.commentManager = commentManager;
        this.subTaskManager = subTaskManager;
        this.attachmentManager = attachmentManager;
        this.issueLinkManager = issueLinkManager;
        this.issueIndexingService = issueIndexingService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.workflowUtils = workflowUtils;
        this.priorityService = priorityService;
    }

    /**
     * Returns the stored copy, or null when reasonsNOTtoCopyIssue vetoes it or a CreateException
     * is raised (then recorded on the collector). A null targetProjectId keeps the source project
     * and leaves components and versions as cloned. Exceptions other than CreateException
     * propagate to the caller.
     */
    public MutableIssue copyIssue(@Nonnull final Issue oldIssue, @Nullable final Long targetProjectId, @Nonnull final DeepCopySettings settings, @Nonnull final IssueDeepCopierResultCollector issueDeepCopierResultCollector, @Nonnull final SubtaskCheck subtaskCheck) {
        final long startTime = System.currentTimeMillis();
        if (LOG.isInfoEnabled()) {
            LOG.info("copy issue: " + oldIssue.getKey());
        }
        // Hook checked before any work; the base class never vetoes.
        if (reasonsNOTtoCopyIssue(oldIssue, targetProjectId)) {
            return null;
        }
        // Working on a clone leaves oldIssue untouched while project, priority and tracking values
        // are changed below.
        final MutableIssue clonedOldIssue = issueFactory.cloneIssue(oldIssue);
        // The clone carries the source's dates, so both are reset to the time of copying.
        clonedOldIssue.setCreated(new Timestamp(System.currentTimeMillis()));
        clonedOldIssue.setUpdated(new Timestamp(System.currentTimeMillis()));

        if (targetProjectId != null) {
            clonedOldIssue.setProjectId(targetProjectId);
            // Must follow setProjectId, because the converter is built from the clone's new
            // project object.
            reWireComponentsAndVersions(clonedOldIssue, issueDeepCopierResultCollector);
        }
        // Runs after the project change, since validity and the default priority both depend on
        // the clone's project and issue type.
        ensurePriority(clonedOldIssue);
        removeTimeTrackingFieldsFromIssue(clonedOldIssue, settings.getUser());

        try {
            // Parameter map for createIssueObject: the clone to store, the issue found under the
            // clone's id as the original, the project key (null without a project) and the
            // notification flag.
            final Map<String, Object> fields = new HashMap<String, Object>();
            final Project project = clonedOldIssue.getProjectObject();
            fields.put("issue", clonedOldIssue);
            fields.put("originalissueobject", issueManager.getIssueObject(clonedOldIssue.getId()));
            fields.put("pkey", project != null ? project.getKey() : null);
            fields.put("sendBulkNotification", settings.isSendBulkNotification());

            // createIssueObject returns a plain Issue; makeIssueMutable yields one whose fields
            // can still be written here.
            MutableIssue newIssue = IssueUtils.makeIssueMutable(issueService, issueManager.createIssueObject(settings.getUser(), fields), settings.getUser());
            // A failing custom field raises CreateException, skipping every later step; the issue
            // stored above remains and the method returns null.
            copyCustomFields(oldIssue, newIssue, settings.getUser());

            if (StringUtils.isNotEmpty(settings.getOriginalKeyCopyFieldId())) {
                // Writes the source key, e.g. the source's key string, into the configured field
                // on the new issue.
                workflowUtils.setFieldValue(settings.getUser(), newIssue, settings.getOriginalKeyCopyFieldId(), oldIssue.getKey(), new DefaultIssueChangeHolder());
            }

            // Stores the custom field and key values written above without dispatching an event
            // and with the final flag false.
            issueManager.updateIssue(settings.getUser(), newIssue, EventDispatchOption.DO_NOT_DISPATCH, false);

            // Comments, subtasks and attachments are copied only after the new issue is stored,
            // since they attach to its id or key.
            if (settings.isCopyCommentsEnabled()) {
                copyComments(oldIssue, newIssue);
            }
            if (settings.isCopySubTasksEnabled()) {
                // Recursive: each accepted subtask is itself copied by copyIssue into the new
                // issue's project.
                copySubtasks(oldIssue, newIssue, settings, issueDeepCopierResultCollector, subtaskCheck);
            }
            if (settings.isCopyAttachmentsEnabled()) {
                copyAttachments(oldIssue, newIssue, settings.getUser());
            }

            // The base collector ignores this notification; it runs only after every enabled copy
            // step.
            issueDeepCopierResultCollector.issueCreated(oldIssue, newIssue);
            // Reindexing last lets the index reflect comments, subtasks and attachments added
            // above.
            ReIndexer.reIndex(issueIndexingService, newIssue);

            if (LOG.isInfoEnabled()) {
                LOG.info(LOG_FMT_COPY_ISSUE_COMPLETION_MS, oldIssue.getKey(), newIssue.getKey(), System.currentTimeMillis() - startTime);
            }

            return newIssue;
        } catch (CreateException e) {
            // Only creation failures are turned into collector errors; the partly built copy is
            // not removed.
            issueDeepCopierResultCollector.error(String.format(STR_FMT_COPY_ISSUE_FAILED, oldIssue.getKey()), e);
        }
        return null;
    }

    /**
     * Keeps the cloned priority when the service accepts it for this issue, otherwise replaces it
     * with the service's default for the issue's project and issue type.
     */
    private void ensurePriority(@Nonnull final MutableIssue newIssue) {
        if (!priorityService.isPriortiyValidFor(newIssue.getPriority(), newIssue)) {
            newIssue.setPriority(priorityService.getDefaultPriority(newIssue.getProjectId(), newIssue.getIssueTypeId()));
        }
    }

    /**
     * Extension point; returning true makes copyIssue return null before anything is cloned or
     * created.
     */
    protected boolean reasonsNOTtoCopyIssue(final Issue oldIssue, final Long targetProjectId) {
        return false;
    }

    /**
     * Jira ids of the original estimate, remaining estimate and time spent fields.
     */
    private static final List<String> TRACKING_FIELD_ID_LIST = Collections.unmodifiableList(Arrays.asList("timeoriginalestimate", "timeestimate", "timespent"));

    private void removeTimeTrackingFieldsFromIssue(
            @Nonnull final MutableIssue issue,
            @Nonnull final ApplicationUser user) {
        // One change holder serves all three writes.
        IssueChangeHolder issueChangeHolder = new DefaultIssueChangeHolder();
        for (final String trackingFieldId : TRACKING_FIELD_ID_LIST) {
            // Writing null to each tracking field, so the copy starts with no estimate or logged
            // time.
            workflowUtils.setFieldValue(user, issue, trackingFieldId, null, issueChangeHolder);
        }
    }

    /**
     * Replaces the clone's components, affected versions and fix versions with the target
     * project's counterparts, writing each field separately so one failure does not stop the
     * others.
     */
    private void reWireComponentsAndVersions(@Nonnull final MutableIssue newIssue, @Nonnull final IssueDeepCopierResultCollector issueDeepCopierResultCollector) {
        // Throws NullPointerException with "The argument 'newIssue.projectObject' may not be
        // null." when the clone has no project object.
        final Project project =
                Validate.notNull(newIssue.getProjectObject(),
                        STR_FMT_NOT_NULL,
                        "newIssue.projectObject");

        // Converter bound to the target project; each swap maps the clone's current objects into
        // that project.
        final ProjectSpecificsConverter converter = new ProjectSpecificsConverter(project);
        // result is reused in turn for the three fields; "versions" is the affected versions
        // field.
        ProjectSpecificsConverter.ConversionResult<?> result = converter.swapComponents(newIssue.getComponents());
        setSwappedObjects(newIssue, "components", result, issueDeepCopierResultCollector);

        result = converter.swapVersions(newIssue.getAffectedVersions());
        setSwappedObjects(newIssue, "versions", result, issueDeepCopierResultCollector);

        result = converter.swapVersions(newIssue.getFixVersions());
        setSwappedObjects(newIssue, "fixVersions", result, issueDeepCopierResultCollector);
    }

    /**
     * Writes the converted objects into fieldId as the logged-in user, not the settings user, and
     * reports instead of throwing: an IllegalArgumentException from the write and any objects
     * without a counterpart each add an error, so one field can produce two.
     */
    private void setSwappedObjects(@Nonnull final MutableIssue issue, @Nonnull final String fieldId, @Nonnull final ProjectSpecificsConverter.ConversionResult<?> result, @Nonnull final IssueDeepCopierResultCollector issueDeepCopierResultCollector) {
        try {
            ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
            workflowUtils.setFieldValue(user, issue, fieldId, result.getSwappedObjects(), new DefaultIssueChangeHolder());
        } catch (final IllegalArgumentException e) {
            issueDeepCopierResultCollector.error(String.format(STR_FMT_SYSTEM_INCONSISTENT, e.getMessage()), e);
        }
        // Objects that had no counterpart are reported even when the write itself succeeded.
        if (result.hasNotFoundObjects()) {
            issueDeepCopierResultCollector.error(result.getErrMsg(), null);
        }
    }

    /**
     * Copies only custom fields present on both issues: retainAll keeps those of the old issue's
     * list that also apply to the new one. Null source values are skipped, leaving the new issue's
     * value as created. Any exception from reading or writing becomes a CreateException naming the
     * field and both keys, which ends copyIssue.
     */
    private void copyCustomFields(@Nonnull final Issue oldIssue, @Nonnull final MutableIssue newIssue, @Nonnull final ApplicationUser user) throws CreateException {
        List<CustomField> oldIssueCustomFields = customFieldManager.getCustomFieldObjects(oldIssue);
        oldIssueCustomFields.retainAll(customFieldManager.getCustomFieldObjects(newIssue));

        for (final CustomField customField : oldIssueCustomFields) {
            try {
                Object customFieldValue = workflowUtils.getFieldValueFromIssue(oldIssue, customField);

                if (customFieldValue != null) {
                    workflowUtils.setFieldValue(user, newIssue, customField, customFieldValue,
                            new DefaultIssueChangeHolder());
                }
            } catch (final Exception ex) {
                throw new CreateException(String.format(STR_FMT_COPY_FIELD_FAILED,
                        customField.getName(),
                        oldIssue.getKey(),
                        newIssue.getKey()),
                        ex);
            }
        }
    }

    /**
     * Recreates every comment on the destination with its original author, update author, body,
     * group and role visibility and created and updated times.
     */
    private void copyComments(@Nonnull final Issue sourceIssue, @Nonnull final Issue destinationIssue) {
        for (final Comment comment : commentManager.getComments(sourceIssue)) {
            commentManager.create(destinationIssue,
                    comment.getAuthorApplicationUser(),
                    comment.getUpdateAuthorApplicationUser(),
                    comment.getBody(),
                    comment.getGroupLevel(),
                    comment.getRoleLevelId(),
                    comment.getCreated(),
                    comment.getUpdated(),
                    false,
                    false);
        }
    }

    /**
     * Each subtask accepted by subtaskCheck is copied into the destination's project and linked to
     * the destination. A subtask whose copy returns null is skipped; a failed link is reported and
     * leaves the copy unlinked.
     */
    private void copySubtasks(@Nonnull final Issue sourceIssue,
                              @Nonnull final Issue destinationIssue,
                              @Nonnull final DeepCopySettings settings,
                              @Nonnull final IssueDeepCopierResultCollector
                                      issueDeepCopierResultCollector,
                              @Nonnull final SubtaskCheck subtaskCheck) {
        for (final Issue subtask : sourceIssue.getSubTaskObjects()) {
            if (subtaskCheck.shouldCopySubTaskBePerformed(subtask)) {
                MutableIssue newSubtask = copyIssue(subtask, destinationIssue.getProjectId(), settings, issueDeepCopierResultCollector, subtaskCheck);
                if (newSubtask != null) {
                    // Sets the parent id on the in-memory copy just before the link call; the copy
                    // itself was already stored by the recursive copyIssue.
                    newSubtask.setParentId(destinationIssue.getId());
                    try {
                        subTaskManager.createSubTaskIssueLink(destinationIssue, newSubtask, settings.getUser());
                    } catch (final CreateException e) {
                        issueDeepCopierResultCollector.error(String.format(STR_FMT_COPY_SUBTASK_FAILED, newSubtask.getKey(), destinationIssue.getKey()), e);
                    }
                }
            }
        }
    }

    /**
     * Attachment failures are only logged at warn level; they reach neither the collector nor the
     * caller.
     */
    private void copyAttachments(@Nonnull final Issue sourceIssue, @Nonnull final Issue destinationIssue, @Nonnull final ApplicationUser user) {
        for (final AttachmentError attachmentError : attachmentManager.copyAttachments(sourceIssue, user, destinationIssue.getKey())) {
            LOG.warn("Failed to copy attachment '{}' from {} to {}: {}", attachmentError.getFilename(), sourceIssue.getKey(), destinationIssue.getKey(), attachmentError.getLogMessage());
        }
    }

    /**
     * Recreates oldIssue's non-system links on its copy, found through oldNewIdMap, keeping each
     * link's type and sequence. Failed link creations are reported to the collector.
     */
    public void copyLinks(@Nonnull final Issue oldIssue, @Nonnull final Map<Long, Long> oldNewIdMap, @Nonnull final ApplicationUser user, @Nonnull final IssueDeepCopierResultCollector issueDeepCopierResultCollector) {
        Issue newIssue = issueService.getIssue(user, oldNewIdMap.get(oldIssue.getId())).getIssue();
        // No copy could be loaded, so no links are created.
        if (newIssue == null) {
            return;
        }

        for (IssueLink link : issueLinkManager.getInwardLinks(oldIssue.getId())) {
            if (!link.isSystemLink()) {
                Long oldLinkSourceId = link.getSourceId();
                Long newLinkSourceId = oldNewIdMap.get(oldLinkSourceId);
                // Inward links are only rebuilt when the source was not copied. Example: old issue
                // 10 has an inward link from 20; with map {10→110} the link 20→110 is created
                // here; with map {10→110, 20→120} nothing happens here, and if copyLinks also runs
                // for 20, its outward pass creates 120→110.
                if (newLinkSourceId == null) {
                    try {
                        issueLinkManager.createIssueLink(oldLinkSourceId, newIssue.getId(), link.getLinkTypeId(), link.getSequence(), user);
                    } catch (CreateException e) {
                        issueDeepCopierResultCollector.error(String.format(STR_FMT_CREATE_LINK_FAILED, issueService.getIssue(user, oldLinkSourceId).getIssue().getKey(), newIssue.getKey()), e);
                    }
                }
            }
        }

        for (IssueLink link : issueLinkManager.getOutwardLinks(oldIssue.getId())) {
            if (!link.isSystemLink()) {
                Long oldLinkDestinationId = link.getDestinationId();
                Long newLinkDestinationId;
                // Copied targets are redirected to their copies, others keep the original.
                // Example: with map {10→110, 30→130}, link 10→30 becomes 110→130 and 10→40 becomes
                // 110→40.
                if (oldNewIdMap.containsKey(oldLinkDestinationId)) {
                    newLinkDestinationId = oldNewIdMap.get(oldLinkDestinationId);
                } else {
                    newLinkDestinationId = oldLinkDestinationId;
                }
                try {
                    issueLinkManager.createIssueLink(newIssue.getId(), newLinkDestinationId, link.getLinkTypeId(), link.getSequence(), user);
                } catch (CreateException e) {
                    issueDeepCopierResultCollector.error(String.format(STR_FMT_CREATE_LINK_FAILED, newIssue.getKey(), issueService.getIssue(user, newLinkDestinationId).getIssue().getKey()), e);
                }
            }
        }
    }

    /**
     * Filter supplied by the caller that decides per subtask whether copySubtasks copies it; the
     * same instance is passed down every recursion level.
     */
    public interface SubtaskCheck {
        boolean shouldCopySubTaskBePerformed(Issue subtask);
    }
}
