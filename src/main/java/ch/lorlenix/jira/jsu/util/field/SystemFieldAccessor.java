/*
 * Reads and writes Jira system fields on an issue, choosing the behaviour by the field's id.
 * getValue maps each known id to an Issue getter or a manager lookup. For an unknown id it tries
 * the issue's GenericValue entity column of the same name and then a reflective getter. setValue
 * rejects read-only ids. It converts loose input such as strings and collections into Jira objects
 * through FieldTypeConverter and applies them to the MutableIssue. Issue links, watchers, labels
 * and time spent are written through their managers or the time tracking service rather than only
 * on the issue object.
 */
package ch.lorlenix.jira.jsu.util.field;

import ch.lorlenix.jira.jsu.service.PriorityService;
import ch.lorlenix.jira.jsu.service.impl.DefaultPriorityService;
import ch.lorlenix.jira.jsu.util.condition.checkers.ConverterString;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.timetracking.TimeTrackingService;
import ch.lorlenix.jira.jsu.util.timetracking.exception.TimeTrackingException;

import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParametersImpl;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.AbstractDurationSystemField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.rest.FieldJsonRepresentation;
import com.atlassian.jira.issue.fields.rest.json.JsonData;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.security.IssueSecuritySchemeManager;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.vote.VoteManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.issue.worklog.WorkRatio;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose state is only the collaborators set in the constructor; every field is
 * final, so calls share nothing beyond them.
 */
@Component
public class SystemFieldAccessor {
    @SuppressWarnings("FieldCanBeLocal")
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final IssueLinkManager issueLinkManager;
    private final IssueManager issueManager;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final IssueSecuritySchemeManager issueSecuritySchemeManager;
    private final LabelManager labelManager;
    private final VoteManager voteManager;
    private final WatcherManager watcherManager;

    /**
     * Turns raw input such as names, strings, collections or timestamps into the Jira types that
     * setValue passes to the MutableIssue setters.
     */
    private final FieldTypeConverter fieldTypeConverter;
    /**
     * Built in the constructor around the injected PriorityManager instead of being injected
     * itself; setValue uses it only to check a priority before applying it.
     */
    private final PriorityService priorityService;
    /**
     * Handles permission checks, duration parsing and work log reads and writes for the estimate
     * and time spent branches of setValue.
     */
    private final TimeTrackingService timeTrackingService;

    //region Constants
    private static final String MSG_FMT_TIME_SPENT_MUTATION_NOT_PERMITTED = "User ''{}'' is not permitted to perform {} mutation of time tracking field 'timespent' for issue ''{}''.";
    /**
     * Placeholders are filled, in order, with the user key, the field id and the issue key.
     */
    private static final String MSG_FMT_TIME_TRACKING_FIELD_UPDATE_NOT_PERMITTED = "User ''{}'' is not permitted to update time tracking field ''{}'' for issue ''{}''.";
    private static final String MSG_NOT_ALLOWED = "Not allowed.";
    private static final String MSG_NOT_IMPLEMENTED = "Not implemented.";

    /**
     * Ids whose setValue branch writes through a manager or the time tracking service: labels via
     * LabelManager, timespent via work logs, watches via WatcherManager.
     */
    public static final Collection<String> MANAGER_ISSUE_FIELD_IDS = Collections.unmodifiableCollection(
            Arrays.asList(
                    "labels",
                    "timespent",
                    "watches"
            )
    );
    //endregion

    @Autowired
    public SystemFieldAccessor(@ComponentImport IssueLinkManager issueLinkManager,
                               @ComponentImport IssueManager issueManager,
                               @ComponentImport IssueSecurityLevelManager issueSecurityLevelManager,
                               @ComponentImport IssueSecuritySchemeManager issueSecuritySchemeManager,
                               @ComponentImport LabelManager labelManager,
                               @ComponentImport VoteManager voteManager,
                               @ComponentImport WatcherManager watcherManager,
                               FieldTypeConverter fieldTypeConverter,
                               PriorityManager priorityManager,
                               TimeTrackingService timeTrackingService) {
        this.issueManager = issueManager;

        this.issueLinkManager = issueLinkManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.issueSecuritySchemeManager = issueSecuritySchemeManager;
        this.labelManager = labelManager;
        this.voteManager = voteManager;
        this.watcherManager = watcherManager;

        this.fieldTypeConverter = fieldTypeConverter;
        // The PriorityManager is used only through this wrapper; no field keeps the manager
        // itself.
        this.priorityService = new DefaultPriorityService(priorityManager);
        this.timeTrackingService = timeTrackingService;
    }

    //region Field Value Retrieval

    /**
     * Get the issue's field value.
     *
     * @param issue       the issue to read from
     * @param systemField the system field to read
     * @return the value.
     */
    public Object getValue(@Nonnull final Issue issue, @Nonnull final Field systemField) {
        // The id alone selects the branch, so two field objects with the same id are read the same
        // way.
        final String systemFieldId = systemField.getId();

        // Every case returns at once. The only shared branch is "watcher"/"watches", so no case
        // falls through into another field's getter.
        switch (systemFieldId) {
            case "issuetype":
                return issue.getIssueType();
            case "project":
                return issue.getProjectObject();

            // unique key
            case "issuekey":
                return issue.getKey();

            // user
            case "assignee":
                return issue.getAssigneeUser();
            case "creator":
                return issue.getCreator();
            case "reporter":
                return issue.getReporterUser();

            // single object reference -- no copy, clone or differentiate
            case "votes":
                return issue.getVotes();
            case "priority":
                return issue.getPriority();
            case "resolution":
                return issue.getResolution();
            case "status":
                return issue.getStatus();

            // timestamp
            case "created":
                return issue.getCreated();
            case "updated":
                return issue.getUpdated();
            case "duedate":
                return issue.getDueDate();
            case "resolutiondate":
                return issue.getResolutionDate();

            /*
              OfBiz Entity protected data
             */
            case "number":
                return issue.getNumber();
            case "description":
                return issue.getDescription();
            case "environment":
                return issue.getEnvironment();
            case "summary":
                return issue.getSummary();

            // collection
            case "issuelinks":
                // Links are looked up by issue id through the injected IssueLinkManager rather
                // than taken from the issue object.
                return issueLinkManager.getIssueLinks(issue.getId());
            case "labels":
                return issue.getLabels();
            case "components":
                return issue.getComponents();
            case "fixVersions":
                //not including filter
                return issue.getFixVersions();
            case "versions":
                // not including filter
                return issue.getAffectedVersions();
            case "voter":
                // Voters are returned as a user collection resolved with the JVM default locale,
                // not as the vote count returned for "votes".
                return voteManager.getVotersFor(issue, Locale.getDefault());
            case "watcher":
            // Both ids return the list of watching users, not a watcher count.
            case "watches": {
                return watcherManager.getWatchers(issue, Locale.getDefault());
            }
            case "subtasks":
                return issue.getSubTaskObjects();

            case "attachment":
                return issue.getAttachments();

            case "comment":
                try {
                    // Comments come back as raw entities under the entity name "IssueComments". A
                    // database failure yields null rather than an exception, so callers cannot
                    // tell it apart from a missing value.
                    return issueManager.getEntitiesByIssueObject("IssueComments", issue);
                } catch (GenericEntityException e) {
                    return null;
                }

            // caclulated value as JSON representation
            case "aggregatetimeestimate":
            case "aggregatetimeoriginalestimate":
            case "aggregatetimespent": {
                // The cast relies on these three ids belonging to AbstractDurationSystemField; any
                // other field object would raise ClassCastException. The JSON is requested without
                // the rendered version and with a null layout item.
                FieldJsonRepresentation fieldJsonRepresentation = ((AbstractDurationSystemField) systemField).getJsonFromIssue(issue, false, null);
                JsonData jsonData;

                // Null is returned when there is no representation or no standard data; otherwise
                // the raw data object is returned.
                return fieldJsonRepresentation != null && (jsonData = fieldJsonRepresentation.getStandardData()) != null
                        ? jsonData.getData()
                        : null;
            }
            case "timeestimate":
                return issue.getEstimate();
            case "timeoriginalestimate":
                return issue.getOriginalEstimate();
            case "timespent":
                return issue.getTimeSpent();
            // caculated value -- no setter ??? only relative information valid - so forbid setting
            case "workratio":
                // Work ratio is computed from the issue and returned as text, so a ratio of 50
                // comes back as the string "50", not a number.
                return String.valueOf(WorkRatio.getWorkRatio(issue));

            // name of security level
            case "security":
                return issue.getSecurityLevel();

        }
        // Only reached for ids not listed above. With assertions enabled (-ea), the assert throws
        // AssertionError here and the fallbacks below never run.
        log.warn("Issue field ''{}'' is not supported.", systemFieldId);
        assert false;

        // last resort before exception, maybe we find some of it in its database entity field
        GenericValue gvIssue = issue.getGenericValue();
        if (gvIssue != null) {
            Object value = gvIssue.get(systemFieldId);
            // A null column value is treated as absent, so a field that is really empty still
            // falls through to the reflective getter.
            if (value != null) {
                // not well known by me nor can I resolve all types such as Dates or other JIRA classes so return what we got!
                return value;
            }
        }
        // Last resort; whatever the reflective getter yields or throws is passed to the caller.
        return SystemFieldReflectionHelper.invokeGetter(issue, systemField);
    }
    //endregion

    //region Field Value Modification
    public void setValue(@Nonnull final ApplicationUser currentUser,
                         @Nonnull final MutableIssue mutableIssue,
                         @Nonnull final Field systemField,
                         @Nullable final Object value,
                         final boolean createTargetValue,
                         @Nonnull final IssueChangeHolder holder) {
        // As in getValue, the id alone selects the branch.
        final String systemFieldId = systemField.getId();

        // The first group always throws UnsupportedOperationException before touching the issue.
        // "Not allowed." marks ids treated as read-only, and "Not implemented." marks ids that
        // simply have no write path here.
        switch (systemFieldId) {
            // read-only for ALL
            case "issuekey":
                throw new UnsupportedOperationException(MSG_NOT_ALLOWED);
            case "project":
                throw new UnsupportedOperationException(MSG_NOT_ALLOWED);
            case "subtasks":
                throw new UnsupportedOperationException(MSG_NOT_ALLOWED);
            // others - either read-only for ALL or at least UNSUPPORTED for setting
            case "issuetype":
                throw new UnsupportedOperationException(MSG_NOT_ALLOWED);
            case "status":
                throw new UnsupportedOperationException(MSG_NOT_ALLOWED);
            case "attachment":
                throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED);
            case "comment":
                throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED);
            case "thumbnail":
                throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED);
            case "timetracking":
                throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED
                );
            case "workratio":
                throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED);

            /*
             * Update the MUTABLE PROPERTY as given
             */
            case "versions": {
                // Both the value and createTargetValue go to the converter unchanged; the
                // resulting collection replaces the affected versions outright.
                final Collection<Version> versions = fieldTypeConverter.convertValueToVersions(mutableIssue, value, createTargetValue);
                mutableIssue.setAffectedVersions(versions);
                break;
            }
            case "components":
                /*
                 * User may enter this value as the string of the component to retrieve/create on the
                 * fly from the MutableIssue. Yet, it is the component to set, so from a name retrieve or
                 * create a component id to set on the MutableIssue.
                 */
                if (value == null) {
                    // Null clears the components with an empty list, not with null.
                    mutableIssue.setComponent(Collections.emptyList());
                } else if (value instanceof Collection) {
                    // A collection goes to the converter along with createTargetValue; the result
                    // replaces all current components.
                    final Collection<ProjectComponent> components = fieldTypeConverter.convertValueToComponents(mutableIssue, value, createTargetValue);
                    mutableIssue.setComponent(components);
                } else {
                    // A single value is wrapped and sent back through setValue, so it ends up in
                    // the Collection branch above; for example "Backend" becomes ["Backend"].
                    setValue(currentUser, mutableIssue, systemField, Collections.singletonList(value), createTargetValue, holder);
                }
                break;
            /*
             * User may enter this value as the string of the fix version to retrieve/create on the
             * fly from the MutableIssue. Yet, it is the fix version to set, so from a name retrieve or
             * create a fix version id to set on the MutableIssue.
             */
            case "fixVersions": {
                // Handled like "versions", but the result replaces the fix versions.
                final Collection<Version> fixVersions = fieldTypeConverter.convertValueToVersions(mutableIssue, value, createTargetValue);
                mutableIssue.setFixVersions(fixVersions);
                break;
            }
            case "priority":
                // Null clears the priority without any validity check.
                if (value == null) {
                    mutableIssue.setPriorityObject(null);
                } else {
                    Priority priority = fieldTypeConverter.convertValueToPriority(value);
                    // only set priority if the prior is valid (protect from no-op)
                    if (priorityService.isPriortiyValidFor(priority, mutableIssue)) {
                        mutableIssue.setPriorityObject(priority);
                    }
                }
                break;
            case "resolution":
                if (value == null) {
                    mutableIssue.setResolutionObject(null);
                } else {
                    if (value instanceof Resolution) {
                        // A Resolution object is applied by its id, with no lookup against the
                        // configured resolutions.
                        mutableIssue.setResolutionId(((Resolution) value).getId());
                    } else {
                        // Any other input is matched by name against every configured resolution.
                        final Collection<Resolution> resolutions = ComponentAccessor.getConstantsManager().getResolutions();

                        Resolution resolution = null;

                        // Input is converted to text and trimmed, then compared
                        // case-insensitively. For example " fixed " matches a resolution named
                        // "Fixed", and the first match in iteration order wins.
                        String s = fieldTypeConverter.convertToString(value).trim();
                        for (Resolution r : resolutions) {
                            if (r.getName().equalsIgnoreCase(s)) {
                                resolution = r;
                                break;
                            }
                        }

                        if (resolution != null) {
                            mutableIssue.setResolutionId(resolution.getId());
                        } else {
                            // No name matched, so nothing is changed on the issue and the message
                            // quotes the original value, not the trimmed text.
                            throw new IllegalArgumentException("Unable to find resolution with name \"" + value + "\"");
                        }
                    }
                }
                break;
            case "resolutiondate":
                mutableIssue.setResolutionDate(fieldTypeConverter.convertValueToTimestamp(value, false));
                break;
            case "security":
                if (value == null) {
                    // Null removes the security level.
                    mutableIssue.setSecurityLevelId(null);
                } else if (value instanceof Long) {
                    // A Long is taken as a level id and set directly, without checking that the
                    // issue's project can use it.
                    mutableIssue.setSecurityLevelId((Long) value);
                } else if (value instanceof GenericValue) {
                    final GenericValue gv = (GenericValue) value;
                    // For an entity value, the level is looked up by the entity's "id" column.
                    final IssueSecurityLevel issueSecurityLevel = issueSecurityLevelManager
                            .getSecurityLevel(gv.getLong("id"));

                    if (issueSecurityLevel != null) {
                        // Even when the level is found by id, it is resolved again by its name.
                        // The id stored is the one belonging to a scheme used by the issue's
                        // project, which may differ from the entity's id.
                        mutableIssue.setSecurityLevelId(getSecurityLevelIdByName(mutableIssue,
                                issueSecurityLevel.getName()));

                    } else {
                        // If no level has that id, the entity's "name" column is used for the same
                        // project-aware lookup.
                        mutableIssue.setSecurityLevelId(getSecurityLevelIdByName(mutableIssue,
                                gv.getString("name")));
                    }
                } else {
                    // Anything else is turned into a name with toString and resolved for the
                    // issue's project. An unknown or out-of-project name throws
                    // IllegalArgumentException.
                    mutableIssue.setSecurityLevelId(getSecurityLevelIdByName(mutableIssue, value.toString()));
                }
                break;
            case "assignee":
                // The converter decides how the input becomes a user, and whatever it returns,
                // null included, is set as assignee.
                mutableIssue.setAssignee(fieldTypeConverter.convertValueToUser(value));
                break;
            case "duedate":
                // Converted the same way as resolutiondate, with the same false flag.
                mutableIssue.setDueDate(fieldTypeConverter.convertValueToTimestamp(value, false));
                break;
            case "reporter":
                mutableIssue.setReporter(fieldTypeConverter.convertValueToUser(value));
                break;
            case "summary":
                if (value == null || value instanceof String) {
                    // Strings and null are stored as given; anything else goes through the
                    // converter with its default options.
                    mutableIssue.setSummary((String) value);
                } else {
                    mutableIssue.setSummary(fieldTypeConverter.convertToString(value));
                }
                break;
            case "description":
                if (value == null || value instanceof String) {
                    mutableIssue.setDescription((String) value);
                } else {
                    // Unlike summary, non-string input is converted with the default options
                    // copied and setTrimConvertedToNull switched off.
                    ConverterString.ConverterStringOptions options = new ConverterString.OptionsBuilder(ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS)
                            .setTrimConvertedToNull(false)
                            .build();
                    mutableIssue.setDescription(fieldTypeConverter.convertToString(value, options));
                }
                break;
            case "environment":
                if (value == null || value instanceof String) {
                    mutableIssue.setEnvironment((String) value);
                } else {
                    // convert to string to store non-string value in environment anyway
                    ConverterString.ConverterStringOptions options = new ConverterString.OptionsBuilder(ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS)
                            .setTrimConvertedToNull(false)
                            .build();
                    mutableIssue.setEnvironment(fieldTypeConverter.convertToString(value, options));
                }
                break;

            // time tracking primitives
            case "timeestimate":
                // The estimate is written only if the user may create work logs. Otherwise the
                // value is ignored, a warning is logged and no exception is raised.
                if (timeTrackingService.hasPermissionToCreateWorkLogs(currentUser, mutableIssue, false)) {
                    try {
                        Long oldValue = mutableIssue.getEstimate();
                        Long newValue = timeTrackingService.parseDuration(value);
                        // The setter is called only when the parsed duration differs from the
                        // current one, so an equal value leaves the issue untouched.
                        if (!Objects.equals(oldValue, newValue)) {
                            mutableIssue.setEstimate(newValue);
                        }
                    } catch (TypeMismatchException e) {
                        // The checked conversion failure is rethrown unchecked, so a bad duration
                        // aborts the whole setValue call.
                        throw new IllegalStateException(e);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(
                                MSG_FMT_TIME_TRACKING_FIELD_UPDATE_NOT_PERMITTED,
                                currentUser.getKey(), systemFieldId, mutableIssue.getKey()
                        );
                    }
                }
                break;
            case "timeoriginalestimate":
                // The same permission check, compare-before-set and error wrapping as
                // timeestimate, applied to the original estimate.
                if (timeTrackingService.hasPermissionToCreateWorkLogs(currentUser, mutableIssue, false)) {
                    try {
                        Long oldValue = mutableIssue.getOriginalEstimate();
                        Long newValue = timeTrackingService.parseDuration(value);
                        if (!Objects.equals(oldValue, newValue)) {
                            mutableIssue.setOriginalEstimate(newValue);
                        }
                    } catch (TypeMismatchException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(
                                MSG_FMT_TIME_TRACKING_FIELD_UPDATE_NOT_PERMITTED,
                                currentUser.getKey(), systemFieldId, mutableIssue.getKey()
                        );
                    }
                }
                break;
            case "timespent":
                try {
                    // Time spent is not set directly. The current work logs are read, their sum
                    // becomes the old value, and the input is parsed into the target total.
                    List<Worklog> targetIssueWorkLogs = timeTrackingService.getWorkLogs(currentUser, mutableIssue);

                    Long oldValue = TimeTrackingService.getWorkLogsTimeSpentSum(targetIssueWorkLogs);
                    Long newValue = timeTrackingService.parseDuration(value);

                    // The input may be a plain duration or a collection of work logs; the flag
                    // chooses between rebuilding from logs and adding one balancing log.
                    boolean isSourceWorkLogCollection = TimeTrackingService.isCastableAsWorkLogCollection(value);

                    // The source logs that the service judges equivalent to existing logs on the
                    // issue; none when the input is not a work log collection.
                    Collection<Worklog> newWorkLogEquivalentItems = isSourceWorkLogCollection
                            ? timeTrackingService.collectEquivalentWorkLogSequence(targetIssueWorkLogs, (Collection<Worklog>) value)
                            : Collections.emptyList();
                    // A copy is taken so the caller's collection is never changed; removing the
                    // equivalents leaves only the logs that are really new.
                    Collection<Worklog> newWorkLogItems = new ArrayList<>(isSourceWorkLogCollection
                            ? (Collection<Worklog>) value
                            : Collections.emptyList());
                    // TODO: apply only if change has any effect?
                    newWorkLogItems.removeAll(newWorkLogEquivalentItems);

                    // The old and new totals are classified as ADD, SUBTRACT or UNCHANGED by the
                    // service.
                    TimeTrackingService.DURATION_MUTATION mutation =
                            TimeTrackingService.getDurationMutation(oldValue, newValue);

                    // fast forward -- no work logs changed, no diff yet reflected
                    if (!TimeTrackingService.DURATION_MUTATION.UNCHANGED.equals(mutation)
                            || !newWorkLogItems.isEmpty()) {

                        // when new list of new work log items exists and
                        // the equivalent sequence does not cover all existing work logs we need a complete rewrite
                        boolean rewriteWorkLogs = !newWorkLogItems.isEmpty()
                                && newWorkLogEquivalentItems.size() != targetIssueWorkLogs.size();

                        Predicate<Issue> hasAddPermissions = timeTrackingService.createHasAddPermissionsPredicate(currentUser, false);
                        Predicate<Issue> hasSubtractPermissions = timeTrackingService.createHasSubtractPermissionsPredicate(currentUser, false);
                        // sufficient permission when mutation is neither addition nor subtraction
                        if (
                            // no explicit rewrite and incrementing, but missing privilege
                            (!rewriteWorkLogs && TimeTrackingService.DURATION_MUTATION.ADD.equals(mutation) && !hasAddPermissions.test(mutableIssue))
                            // explicit rewrite or subtracting something missing the privilege
                            || ((rewriteWorkLogs || TimeTrackingService.DURATION_MUTATION.SUBTRACT.equals(mutation)) && !hasSubtractPermissions.test(mutableIssue))
                        ) {
                            if (log.isWarnEnabled()) {
                                log.warn(MSG_FMT_TIME_SPENT_MUTATION_NOT_PERMITTED, currentUser.getKey(), mutation, mutableIssue.getKey());
                            }
                            // Missing permission leaves the switch with only a warning; no log has
                            // been deleted yet at this point.
                            break;
                        }
                        // Subtraction cannot be expressed as a negative log, so both subtraction
                        // and rewrite start by deleting all existing work logs.
                        boolean deleteExistingWorkLogs = rewriteWorkLogs || TimeTrackingService.DURATION_MUTATION.SUBTRACT.equals(mutation);
                        if (deleteExistingWorkLogs) {
                            timeTrackingService.deleteWorkLogs(currentUser, mutableIssue, false, true);
                        }

                        if (rewriteWorkLogs) {
                            newWorkLogItems.clear();
                            // After a rewrite every source log is recreated, not only the new
                            // ones, because the existing logs were just deleted.
                            newWorkLogItems.addAll((Collection<Worklog>) value);
                        }
                        String comment = timeTrackingService.getDefaultWorkLogAnonymousComment();
                        if (isSourceWorkLogCollection) {
                            for (Worklog newWorkLogItem : newWorkLogItems) {
                                // Each log keeps its own comment unless blank, in which case the
                                // service's default comment is used. A missing start date becomes
                                // now, and its time spent is passed in short text form.
                                final WorklogInputParameters params =
                                        WorklogInputParametersImpl.builder()
                                                .comment(StringUtils.isNotBlank(newWorkLogItem.getComment())
                                                        ? newWorkLogItem.getComment()
                                                        : comment)
                                                .issue(mutableIssue)
                                                .startDate(ObjectUtils.defaultIfNull(newWorkLogItem.getStartDate(), new Date()))
                                                .timeSpent(timeTrackingService.getShortFormattedDuration(newWorkLogItem.getTimeSpent()))
                                                .build();

                                timeTrackingService.createWorkLog(currentUser, params, false, true);
                            }
                        } else if (newValue != null) {
                            // addition to existing time always only for single field value to assign to resulting time spent
                            String complimentSpentTime =
                                    timeTrackingService.getShortFormattedDuration(newValue - (deleteExistingWorkLogs || oldValue == null ? NumberUtils.LONG_ZERO : oldValue));

                            WorklogInputParameters params =
                                    WorklogInputParametersImpl.builder()
                                            .comment(comment)
                                            .issue(mutableIssue)
                                            .startDate(new Date())
                                            .timeSpent(complimentSpentTime)
                                            .build();

                            timeTrackingService.createWorkLog(currentUser, params, false, true);
                        }
                        // refetch after potentially new work logs added
                        Long mutatedValue = TimeTrackingService.getWorkLogsTimeSpentSum(
                                timeTrackingService.getWorkLogs(currentUser, mutableIssue)
                        );
                        if (!Objects.equals(mutatedValue, oldValue)) {
                            // The issue's time spent is updated, but its entry is removed from the
                            // modified fields, so the issue holds the new sum without listing
                            // timespent among its modified fields.
                            mutableIssue.setTimeSpent(mutatedValue);
                            // not yet reflected in modified fields
                            mutableIssue.getModifiedFields().remove("timespent");
                        }
                    }
                } catch (TimeTrackingException | TypeMismatchException e) {
                    // Service failures and parse failures are both rethrown unchecked; any logs
                    // already deleted or created by then are not rolled back here.
                    throw new IllegalStateException(e);
                }
                break;
            case "issuelinks":
                if (value == null) {
                    // Null removes all of the issue's links through the globally fetched
                    // IssueLinkManager, not the injected one.
                    ComponentAccessor.getIssueLinkManager().removeIssueLinks(mutableIssue, currentUser);
                } else {
                    /*
                     * The ability to set this field might have been granted when the targt issue was
                     * either created or was updated. The current MutableIssue will have the right modification
                     * to set.
                     */
                    throw new UnsupportedOperationException("Not implemented"
                    );
                }
                break;
            case "watches":
                // Null or an empty string removes every watcher and sets the count to 0.
                if (value == null || "".equals(value)) {
                    clearWatchers(mutableIssue);
                } else {
                    /*
                     * No issue expected to be configured for this next statement to occur for an
                     * anonymous user as anonymous user may not be given watch access when issue loaded into
                     * table.
                     */
                    if (value instanceof Collection) {
                        final Collection<?> collection = (Collection<?>) value;
                        if (collection.isEmpty()) {
                            clearWatchers(mutableIssue);
                        } else {
                            // Only the first element's type is checked before the whole collection
                            // is treated as users.
                            if (collection.iterator().next() instanceof ApplicationUser) {
                                /*
                                 * Replace current watchers with collection.
                                 */
                                clearWatchers(mutableIssue);
                                for (Object o : collection) {
                                    watcherManager.startWatching((ApplicationUser) o, mutableIssue);
                                }
                                // The stored count is the size of the input collection, not a
                                // count read back from the manager.
                                mutableIssue.setWatches((long) collection.size());
                            } else {
                                // Any other element type is rejected before any watcher has been
                                // removed.
                                throw new UnsupportedOperationException("Data not supported for copy into watchers.");
                            }
                        }
                    } else {
                        if (value instanceof ApplicationUser) {
                            /*
                             * WARNING: An anonymous user, watching on an issue where watching is
                             * allowed for anonymous, matches org.ofbiz.core.entity.GenericEntity#equals(Object), as
                             * far as I can see.
                             */
                            clearWatchers(mutableIssue);
                            // A single user replaces all current watchers.
                            watcherManager.startWatching((ApplicationUser) value, mutableIssue);
                            mutableIssue.setWatches(1L);
                        } else {
                            /*
                             * Convert value and apply all user specified.
                             */
                            List<ApplicationUser> users = fieldTypeConverter.convertValueToMultipleUsers(value);
                            clearWatchers(mutableIssue);
                            for (ApplicationUser user : users) {
                                watcherManager.startWatching(user, mutableIssue);
                            }
                            // Here the count is read back from the manager after adding, unlike
                            // the collection branch.
                            mutableIssue.setWatches((long) watcherManager.getWatcherCount(mutableIssue));
                        }
                    }
                }
                break;
            case "labels": {
                // The converted set collapses duplicate label names before anything is stored.
                Set<String> set = fieldTypeConverter.convertToSetForLabels(value);
                // Labels are persisted through the manager first, with both of its flags passed as
                // false and true in that order.
                labelManager.setLabels(currentUser, mutableIssue.getId(), set, false, true);
                // The issue object is then given matching Label objects built from the names
                // alone, with null id and issue references, so its in-memory labels equal the
                // stored set.
                Set<Label> l = set.stream().map(labelName -> new Label(null, null, labelName)).collect(Collectors.toSet());
                mutableIssue.setLabels(l);
                break;
            }

            default: {
                // this will fail for unknown fields
                if (SystemFieldReflectionHelper.invokeSetter(mutableIssue, systemField, value)) {
                    log.info("Used SystemFieldReflectionHelper to set ''{}''.", systemField.getName());
                    // With assertions enabled, this throws AssertionError after the value has
                    // already been set.
                    assert false;
                } else
                    throw new UnsupportedOperationException(MSG_NOT_IMPLEMENTED);
            }
        }
    }
    //endregion

    //region Private Methods
    /**
     * Remove all watchers of the specified issue.
     *
     * @param issue the issue to clear the watchers of
     */
    private void clearWatchers(MutableIssue issue) {
        // Watchers are read with the JVM default locale, and each one is stopped one by one before
        // the stored count is reset to 0.
        final List<ApplicationUser> watches = watcherManager.getWatchers(issue, Locale.getDefault());
        for (ApplicationUser appUser : watches) {
            watcherManager.stopWatching(appUser, issue);
        }
        issue.setWatches(0L);
    }

    /**
     * Retrieve the security level ID from the name.
     *
     * @param forIssue target issue
     * @param name     the name of the security level.
     * @return the ID of the security level with the name.
     * @throws IllegalArgumentException when the security level with name is unavailable for this issue.
     */
    private long getSecurityLevelIdByName(@Nullable final Issue forIssue, @Nonnull final String name) {
        // All levels with this exact name are collected across every security scheme, so the same
        // name can appear once per scheme.
        final Collection<IssueSecurityLevel> issueSecurityLevels = issueSecurityLevelManager.getIssueSecurityLevelsByName(name);

        if (issueSecurityLevels == null) {
            // Only a null result is rejected here; an empty collection falls through to the final
            // exception.
            throw new IllegalArgumentException("Unable to find security level \"" + name + "\"");
        }

        // A null issue gives a null project id, which matches only a project whose id is itself
        // null.
        final Long issueProjectId = forIssue != null ? forIssue.getProjectId() : null;

        for (IssueSecurityLevel issueSecurityLevel : issueSecurityLevels) {
            // For each candidate level, the projects using its scheme are listed, and the first
            // project whose id equals the issue's decides.
            List<Project> listOfProjectUsingSecurityScheme = issueSecuritySchemeManager.getProjectsUsingScheme(issueSecurityLevel.getSchemeId());

            for (Project p : listOfProjectUsingSecurityScheme) {
                // If target issue project is among those using the schemes with this level,
                // return the level's id
                if (Objects.equals(issueProjectId, p.getId())) {
                    // The first level in iteration order whose scheme the issue's project uses
                    // wins. For example, if schemes A and B both define "Internal" and the project
                    // uses B, B's level id is returned.
                    return issueSecurityLevel.getId();
                }
            }
        }
        // No level with that name belongs to a scheme used by the issue's project.
        throw new IllegalArgumentException("Security level with name \"" + name
                + "\" not valid for the current issue");
    }
    //endregion
}
