/*
 * Wraps Jira's worklog service and duration utilities: it creates and deletes worklogs for a user
 * on an issue, checks create and delete permissions, formats durations, and turns mixed input
 * (numbers, strings, or collections of worklogs, numbers or strings) into a duration in seconds.
 * Each write operation builds a fresh service context for the user, calls the matching validate
 * method first, then the create or delete method, and after each step turns any errors gathered in
 * that context into a TimeTrackingException. Collection sums use a stream reduce into a
 * MutableObject that stays null until a non-null value is added, so empty or all-null input yields
 * null rather than zero.
 */
package ch.lorlenix.jira.jsu.util.timetracking;

import ch.lorlenix.jira.jsu.util.SafeTypeCastUtil;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.timetracking.exception.TimeTrackingException;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.issue.worklog.WorklogInputParameters;
import com.atlassian.jira.bc.issue.worklog.WorklogResult;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.apache.commons.lang3.math.NumberUtils.LONG_ZERO;

@SuppressWarnings("WeakerAccess")
@Component
public class TimeTrackingService {

    /**
     * Read with Boolean.getBoolean, so only the value "true" switches it on; when on, digit-only
     * strings go to Jira's duration parser instead of being read directly as seconds.
     */
    public static final String SYS_PROP_JSU_DURATION_STANDARD_PARSING_ENABLED = "ch.lorlenix.jira.jsu.duration.standard.parsing.enabled";

    public static final String I18N_KEY_WORK_LOG_ANONYMOUS_COMMENT = "worklog.anonymous.comment";

    public static final String FMT_DEFAULT_WORKLOG_COMMENT = "Automatically added by JSU.";

    /**
     * String.format pattern for Validate.isTrue, filled with the field name, the raw input and the
     * lower bound.
     */
    private static final String MSG_FMT_NOT_GTE = "'%s' value %s must be greater than or equal to %s";

    /**
     * MessageFormat pattern; the doubled single quotes print as literal quotes around the value.
     */
    private static final String MSG_FMT_PARSE_DURATION_ERROR = "Could not parse duration value of ''{0}''.";

    /**
     * Filters worklogs before summing, so null entries and entries without time spent are dropped.
     */
    private static final Predicate<Worklog> PREDICATE_HAS_WORK_LOG_TIME_SPENT = o -> (o != null) && (o.getTimeSpent() != null);

    private static final String FMT_MSG_RESULT_NOT_NULL = "Result '%s' may not be null.";
    private final I18nHelper i18nHelper;
    private final WorklogService workLogService;
    /**
     * Direction of change between two durations, as computed by getDurationMutation.
     */
    public enum DURATION_MUTATION {
        UNCHANGED, ADD, SUBTRACT
    }

    @Autowired
    public TimeTrackingService(@Nonnull @ComponentImport I18nHelper i18nHelper,
                               @Nonnull @ComponentImport WorklogService worklogService) {
        this.i18nHelper = i18nHelper;
        this.workLogService = worklogService;
    }

    /**
     * Adds each non-null number's long value into the shared mutable; null elements leave it
     * untouched, so it stays null until the first non-null number. Example: [null, 2.9, 3] gives 2
     * + 3 = 5, since longValue drops the fraction.
     */
    private static final BiFunction<Mutable<Long>, Number, Mutable<Long>> NUMBER_TO_DURATION_ACCUMULATOR = (longMutable, number) -> {
        if (number != null) {
            Long accumulatedValue = ObjectUtils.defaultIfNull(longMutable.getValue(), LONG_ZERO);
            longMutable.setValue(accumulatedValue + number.longValue());
        }
        return longMutable;
    };

    /**
     * Same accumulation as for numbers, using each worklog's time spent; a null worklog or null
     * time spent adds nothing.
     */
    private static final BiFunction<Mutable<Long>, Worklog, Mutable<Long>> WORK_LOG_TO_DURATION_ACCUMULATOR = (longMutable, workLog) -> {
        Long timeSpent = (workLog != null) ? workLog.getTimeSpent() : null;
        if (timeSpent != null) {
            Long accumulatedValue = ObjectUtils.defaultIfNull(longMutable.getValue(), LONG_ZERO);
            longMutable.setValue(accumulatedValue + timeSpent);
        }
        return longMutable;
    };

    private JiraServiceContext createJiraServiceContextWithUser(@Nonnull ApplicationUser user) {
        return new JiraServiceContextImpl(user);
    }

    /**
     * Built per call because it uses the instance method parseDuration, so each string is parsed
     * exactly like a single value. The checked TypeMismatchException cannot leave a BiFunction, so
     * it is wrapped in a RuntimeException, which parseDuration unwraps again through getCause.
     */
    private BiFunction<Mutable<Long>, String, Mutable<Long>> createStringToDurationAccumulator() {
        return (longMutable, value) -> {
            if (value != null) {
                Long duration;
                try {
                    duration = parseDuration(value);
                } catch (TypeMismatchException e) {
                    throw new RuntimeException(e);
                }
                if (duration != null) {
                    Long accumulatedValue = defaultIfNull(longMutable.getValue(), LONG_ZERO);
                    longMutable.setValue(accumulatedValue + duration);
                }
            }
            return longMutable;
        };
    }

    /**
     * Used only to test for equivalence (result 0), not for sorting. Equal objects or the same
     * non-null id give 0. Otherwise it returns non-zero only when exactly one side has a null time
     * spent, or a null comment, with the null side placed after the non-null one; in every other
     * case it returns 0.
     */
    private static final Comparator<Worklog> WORK_LOG_EQUIVALENCY_COMPARATOR = (o1, o2) -> {
        if (Objects.equals(o1, o2)) {
            return 0;
        }
        if (o1 == null) {
            return 1;
        }
        if (o2 == null) {
            return -1;
        }
        Long o1Id = o1.getId();
        Long o2Id = o2.getId();
        if ((o1Id != null) && o1Id.equals(o2Id)) {
            return 0;
        }
        {
            Long o1TimeSpent = o1.getTimeSpent();
            Long o2TimeSpent = o2.getTimeSpent();
            if (!Objects.equals(o1TimeSpent, o2TimeSpent)) {
                if (o1TimeSpent == null) {
                    return 1;
                }
                if (o2TimeSpent == null) {
                    return -1;
                }
            }
            String o1Comment = o1.getComment();
            String o2Comment = o2.getComment();
            if (!Objects.equals(o1Comment, o2Comment)) {
                if (o1Comment == null) {
                    return 1;
                }
                if (o2Comment == null) {
                    return -1;
                }
            }
        }
        return 0;
    };

    /**
     * Stream.reduce requires a combiner, but the streams here are sequential, so it is not
     * invoked; it returns the left operand, because the accumulators mutate and return one shared
     * object.
     */
    private static final BinaryOperator<Mutable<Long>> MUTABLE_LONG_COMBINER = (longMutable, longMutable2) -> longMutable;

    /**
     * Returns null for a null or empty collection, or one holding only nulls.
     */
    private static Long cumulateNumbersAsDurationSum(@Nullable Collection<Number> durations) {
        return defaultIfNull(durations, Collections.<Number>emptyList())
                .stream()
                .reduce(new MutableObject<>(null), NUMBER_TO_DURATION_ACCUMULATOR, MUTABLE_LONG_COMBINER)
                .getValue();
    }

    /**
     * Any parse failure of an element escapes as the RuntimeException from the string accumulator
     * and is translated back in parseDuration.
     */
    private Long cumulateStringsAsDurationSum(@Nullable Collection<String> values) {
        return defaultIfNull(values, Collections.<String>emptyList())
                .stream()
                .reduce(new MutableObject<>(null), createStringToDurationAccumulator(), MUTABLE_LONG_COMBINER)
                .getValue();
    }

    /**
     * Looked up from ComponentAccessor on each call rather than injected.
     */
    private JiraDurationUtils getJiraDurationUtils() {
        return ComponentAccessor.getComponent(JiraDurationUtils.class);
    }

    @SuppressWarnings("deprecation")
    private ApplicationProperties getApplicationProperties() {
        return ComponentAccessor.getApplicationProperties();
    }

    private I18nHelper getI18nHelper() {
        return this.i18nHelper;
    }

    private WorklogService getWorkLogService() {
        return this.workLogService;
    }

    private static boolean isCastableAsNumberCollection(@Nullable Object value) {
        return (value instanceof Collection) && SafeTypeCastUtil.isCastableAsCollectionOfType(Number.class, (Collection<?>) value);
    }

    private static boolean isCastableAsStringCollection(@Nullable Object value) {
        return (value instanceof Collection) && SafeTypeCastUtil.isCastableAsCollectionOfType(String.class, (Collection<?>) value);
    }

    /**
     * Prefers the general error messages, joined with single spaces; only when there are none does
     * it fall back to the values of the field-keyed errors. If errors are flagged but both are
     * empty, it returns without throwing.
     */
    private static void throwExceptionIfHasAnyErrors(@Nonnull ErrorCollection errorCollection) throws TimeTrackingException {
        if (!errorCollection.hasAnyErrors()) {
            return;
        }
        Collection<String> errorMessages = errorCollection.getErrorMessages();
        if (CollectionUtils.isNotEmpty(errorMessages)) {
            throw new TimeTrackingException(StringUtils.join(errorMessages, StringUtils.SPACE));
        }
        Map<String, String> errors = (Map<String, String>) defaultIfNull(errorCollection.getErrors(), Collections.emptyMap());
        if (!errors.isEmpty()) {
            throw new TimeTrackingException(StringUtils.join(errors.values(), StringUtils.SPACE));
        }
    }

    /**
     * Walks both collections in step by position and stops at the end of the shorter one, keeping
     * the modified entry of each pair the comparator treats as equivalent; null original entries
     * are skipped. Example: original [A, B, C] and modified [A', X] compare only A with A' and B
     * with X, so C is never looked at.
     */
    public Collection<Worklog> collectEquivalentWorkLogSequence(@Nonnull Collection<Worklog> original, @Nonnull Collection<Worklog> modified) {
        List<Worklog> equivalentWorkLogs = new ArrayList<>();
        Iterator<Worklog> originalIter = original.iterator();
        Iterator<Worklog> modifiedIter = modified.iterator();
        while (originalIter.hasNext()) {
            Worklog originalWorkLog = originalIter.next();
            if (!modifiedIter.hasNext()) {
                break;
            }
            Worklog modifiedWorkLog = modifiedIter.next();
            if ((originalWorkLog != null) && (WORK_LOG_EQUIVALENCY_COMPARATOR.compare(originalWorkLog, modifiedWorkLog) == 0)) {
                equivalentWorkLogs.add(modifiedWorkLog);
            }
        }
        return equivalentWorkLogs;
    }

    @SuppressWarnings("unused")
    public Predicate<Issue> createHasAddPermissionsPredicate(@Nonnull ApplicationUser user, boolean isEditableCheckRequired) {
        return issue -> hasPermissionToCreateWorkLogs(user, issue, isEditableCheckRequired);
    }

    @SuppressWarnings("unused")
    public Predicate<Issue> createHasSubtractPermissionsPredicate(@Nonnull ApplicationUser user, boolean isEditableCheckRequired) {
        // Subtracting time needs create permission plus delete permission on every existing
        // worklog of the issue.
        return issue -> hasPermissionToCreateWorkLogs(user, issue, isEditableCheckRequired) && hasPermissionToDeleteAllWorkLogs(user, issue);
    }

    /**
     * Validates the input first, then creates the worklog, checking the context's error collection
     * after each call and throwing TimeTrackingException on the first error.
     */
    public Worklog createWorkLog(@Nonnull ApplicationUser user,
                                 @Nonnull WorklogInputParameters params,
                                 boolean autoAdjustRemainingEstimate,
                                 boolean dispatchEvent) throws TimeTrackingException {
        JiraServiceContext context = createJiraServiceContextWithUser(user);
        WorklogService service = getWorkLogService();
        WorklogResult workLogResult = service.validateCreate(context, params);
        // Validation problems are recorded in the context instead of being thrown, so they must be
        // checked before the result is used.
        throwExceptionIfHasAnyErrors(context.getErrorCollection());
        Validate.notNull(workLogResult, FMT_MSG_RESULT_NOT_NULL, "workLogResult");
        // The flag chooses whether Jira lowers the remaining estimate by the logged time or leaves
        // it as it is.
        Worklog workLog = autoAdjustRemainingEstimate
                ? service.createAndAutoAdjustRemainingEstimate(context, workLogResult, dispatchEvent)
                : service.createAndRetainRemainingEstimate(context, workLogResult, dispatchEvent);
        throwExceptionIfHasAnyErrors(context.getErrorCollection());
        Validate.notNull(workLog, FMT_MSG_RESULT_NOT_NULL, "workLog");
        return workLog;
    }

    /**
     * Deletes every worklog of the issue that has an id, validating each one first. The same
     * context is reused, and an error stops the loop with an exception, leaving worklogs that were
     * already deleted removed.
     */
    public void deleteWorkLogs(@Nonnull ApplicationUser user,
                               @Nullable Issue issue,
                               boolean autoAdjustRemainingEstimate,
                               boolean dispatchEvent) throws TimeTrackingException {
        if (issue == null) {
            return;
        }
        JiraServiceContext context = createJiraServiceContextWithUser(user);
        WorklogService service = getWorkLogService();
        // getWorkLogs returns a new list copy, so deleting worklogs does not disturb this
        // iteration.
        List<Worklog> workLogs = getWorkLogs(user, issue);
        for (Worklog workLog : workLogs) {
            Long workLogId = (workLog != null) ? workLog.getId() : null;
            if (workLogId != null) {
                WorklogResult workLogResult = service.validateDelete(context, workLogId);
                throwExceptionIfHasAnyErrors(context.getErrorCollection());
                Validate.notNull(workLogResult, FMT_MSG_RESULT_NOT_NULL, "workLogResult");
                if (autoAdjustRemainingEstimate) {
                    service.deleteAndAutoAdjustRemainingEstimate(context, workLogResult, dispatchEvent);
                } else {
                    service.deleteAndRetainRemainingEstimate(context, workLogResult, dispatchEvent);
                }
                throwExceptionIfHasAnyErrors(context.getErrorCollection());
            }
        }
    }

    public String getDefaultWorkLogAnonymousComment() {
        return getI18nHelper().getText(I18N_KEY_WORK_LOG_ANONYMOUS_COMMENT);
    }

    /**
     * Example traces: (null, 5) gives ADD, (5, null) gives SUBTRACT, (3, 5) gives ADD, (5, 3)
     * gives SUBTRACT, and equal values, including two nulls, give UNCHANGED.
     */
    public static DURATION_MUTATION getDurationMutation(@Nullable Long duration1, @Nullable Long duration2) {
        if (ObjectUtils.notEqual(duration1, duration2)) {
            return (duration1 != null)
                    ? (duration2 != null && duration1.compareTo(duration2) <= 0) ? DURATION_MUTATION.ADD : DURATION_MUTATION.SUBTRACT
                    : DURATION_MUTATION.ADD;
        }
        return DURATION_MUTATION.UNCHANGED;
    }

    /**
     * Null or negative durations give null; anything else is formatted in the application's
     * default locale.
     */
    public String getFormattedDuration(@Nullable Long duration) {
        if ((duration != null) && (LONG_ZERO.compareTo(duration) <= 0)) {
            return getJiraDurationUtils().getFormattedDuration(duration, getApplicationProperties().getDefaultLocale());
        }
        return null;
    }

    /**
     * Same rules as getFormattedDuration, but uses Jira's short format.
     */
    public String getShortFormattedDuration(@Nullable Long duration) {
        if ((duration != null) && (LONG_ZERO.compareTo(duration) <= 0)) {
            return getJiraDurationUtils().getShortFormattedDuration(duration, getApplicationProperties().getDefaultLocale());
        }
        return null;
    }

    /**
     * Always returns a new mutable list; a null issue or a null service result gives an empty one.
     */
    public final List<Worklog> getWorkLogs(@Nonnull ApplicationUser user, @Nullable Issue issue) {
        if (issue == null) {
            return new ArrayList<>();
        }
        JiraServiceContext context = createJiraServiceContextWithUser(user);
        return new ArrayList<>(defaultIfNull(getWorkLogService().getByIssue(context, issue), Collections.emptyList()));
    }

    /**
     * Returns null, not zero, when no worklog has a time spent.
     */
    public static Long getWorkLogsTimeSpentSum(@Nullable Collection<Worklog> workLogs) {
        return defaultIfNull(workLogs, Collections.<Worklog>emptyList())
                .stream()
                .filter(PREDICATE_HAS_WORK_LOG_TIME_SPENT)
                .reduce(new MutableObject<>(null), WORK_LOG_TO_DURATION_ACCUMULATOR, MUTABLE_LONG_COMBINER)
                .getValue();
    }

    public final boolean hasPermissionToCreateWorkLogs(@Nonnull ApplicationUser user, @Nullable Issue issue, boolean isEditableCheckRequired) {
        if (issue == null) {
            return false;
        }
        JiraServiceContext context = createJiraServiceContextWithUser(user);
        return getWorkLogService().hasPermissionToCreate(context, issue, isEditableCheckRequired);
    }

    /**
     * Returns true for an issue without worklogs, and skips null entries; one worklog the user may
     * not delete makes it false.
     */
    public final boolean hasPermissionToDeleteAllWorkLogs(@Nonnull ApplicationUser user, @Nullable Issue issue) {
        if (issue == null) {
            return false;
        }
        WorklogService service = getWorkLogService();
        List<Worklog> workLogs = getWorkLogs(user, issue);
        if (workLogs.isEmpty()) {
            return true;
        }
        JiraServiceContext context = createJiraServiceContextWithUser(user);
        for (Worklog workLog : workLogs) {
            if ((workLog != null) && !service.hasPermissionToDelete(context, workLog)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unused")
    public final boolean hasWorkLogs(@Nonnull ApplicationUser user, @Nullable Issue issue) {
        return !getWorkLogs(user, issue).isEmpty();
    }

    /**
     * Also used by parseDuration to recognise worklog collections.
     */
    public static boolean isCastableAsWorkLogCollection(@Nullable Object value) {
        return (value instanceof Collection) && SafeTypeCastUtil.isCastableAsCollectionOfType(Worklog.class, (Collection<?>) value);
    }

    public boolean isJsuDurationStandardParsingEnabled() {
        return Boolean.getBoolean(SYS_PROP_JSU_DURATION_STANDARD_PARSING_ENABLED);
    }

    public boolean isTimeTrackingEnabled() {
        return getWorkLogService().isTimeTrackingEnabled();
    }

    /**
     * Checks run in a fixed order: a single Number, then collections of worklogs, numbers and
     * strings, and finally the value's trimmed toString. Negative results of the first branches
     * are rejected, and IllegalArgumentException or InvalidDurationException is rethrown as
     * TypeMismatchException with the input in the message. Blank text gives null.
     */
    public Long parseDuration(@Nullable Object value) throws TypeMismatchException {
        if (value == null) {
            return null;
        }

        // Validate.isTrue throws IllegalArgumentException, which the catch at the end of the
        // method converts into TypeMismatchException.
        Function<Long, Long> durationValueValidator = (Long durationValue) -> {
            Validate.isTrue(
                    (durationValue == null) || (durationValue.compareTo(LONG_ZERO) >= 0),
                    MSG_FMT_NOT_GTE,
                    "durationValue",
                    value,
                    LONG_ZERO
            );
            return durationValue;
        };

        try {
            if (value instanceof Number) {
                return durationValueValidator.apply(((Number) value).longValue());
            }
            if (isCastableAsWorkLogCollection(value)) {
                @SuppressWarnings("unchecked") Collection<Worklog> castValue = (Collection<Worklog>) value;
                return durationValueValidator.apply(getWorkLogsTimeSpentSum(castValue));
            }
            if (isCastableAsNumberCollection(value)) {
                @SuppressWarnings("unchecked") Collection<Number> castValue = (Collection<Number>) value;
                return durationValueValidator.apply(cumulateNumbersAsDurationSum(castValue));
            }
            if (isCastableAsStringCollection(value)) {
                @SuppressWarnings("unchecked") Collection<String> castValue = (Collection<String>) value;
                try {
                    return durationValueValidator.apply(cumulateStringsAsDurationSum(castValue));
                } catch (RuntimeException ex) {
                    // Restores the checked exception that the string accumulator wrapped; any
                    // other cause is reported as a parse error for the whole collection.
                    Throwable th = ex.getCause();
                    if (th instanceof TypeMismatchException) {
                        throw (TypeMismatchException) th;
                    } else {
                        throw new TypeMismatchException(MessageFormat.format(MSG_FMT_PARSE_DURATION_ERROR, value), th);
                    }
                }
            }
            // Fallback for any other object, including a single string such as "2h" or "3600".
            String stringValue = StringUtils.trimToEmpty(value.toString());
            if (StringUtils.isBlank(stringValue)) {
                return null;
            }
            // StringUtils.isNumeric accepts only digits, so "-5" or "1.5" go to Jira's parser
            // instead; a digit string too long for a long throws NumberFormatException, a subclass
            // of IllegalArgumentException, and is reported as a parse error.
            if (!isJsuDurationStandardParsingEnabled() && StringUtils.isNumeric(stringValue)) {
                // Numeric string values are interpreted (assumed to be) seconds!
                return durationValueValidator.apply(Long.parseLong(stringValue));
            }
            // Parsed with the application's default locale; this result does not pass through the
            // non-negative check.
            return getJiraDurationUtils().parseDuration(stringValue, getApplicationProperties().getDefaultLocale());
        } catch (IllegalArgumentException | InvalidDurationException ex) {
            throw new TypeMismatchException(MessageFormat.format(MSG_FMT_PARSE_DURATION_ERROR, value), ex);
        }
    }

}
