package ch.lorlenix.jira.jsu.customfield.timeinsourcestatus;

import ch.lorlenix.jira.jsu.integration.MigrationConstant;
import ch.lorlenix.jira.jsu.service.ConfigurationService;
import ch.lorlenix.jira.jsu.transitionssummary.TransitionsManager;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Custom field "Time in Source Status": the time the issue spent in the status it left by its
 * latest transition. The value is calculated from the change history on every read and never
 * stored.
 */
public class TimeInSourceStatusCFType implements CustomFieldType<Long, Long> {

    /** Velocity parameter of the view: the value written as days, hours and minutes. */
    public static final String PARAM_DURATION = "duration";

    /** The host's storage services; this calculated field stores nothing through them. */
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private final TransitionsManager transitionsManager;

    public TimeInSourceStatusCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
                                    TransitionsManager transitionsManager) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
        this.transitionsManager = transitionsManager;
    }

    @Override
    public String getKey() {
        return ConfigurationService.JSU_PLUGIN_KEY + ":" + MigrationConstant.KEY_TIME_IN_SOURCE_STATUS_CUSTOM_FIELD;
    }

    @Override
    public String getName() {
        return "Time in Source Status";
    }

    /**
     * @return the time in milliseconds, or null while the issue has never changed its status.
     */
    public Long getValueFromIssue(CustomField field, Issue issue) {
        return transitionsManager.getTimeInSourceStatus(issue);
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> params = new HashMap<>();
        Long value = issue != null ? getValueFromIssue(field, issue) : null;
        if (value != null) {
            params.put(PARAM_DURATION, formatDuration(value));
        }
        return params;
    }

    @Override
    public String getStringFromSingularObject(Long singularObject) {
        return singularObject != null ? singularObject.toString() : null;
    }

    @Override
    public Long getSingularObjectFromString(String string) {
        try {
            return string != null ? Long.valueOf(string.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Calendar time, e.g. 95400000 ms gives "1d 2h 30m"; less than a minute gives "0m".
     */
    private static String formatDuration(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        StringBuilder text = new StringBuilder();
        if (minutes >= TimeUnit.DAYS.toMinutes(1)) {
            text.append(minutes / TimeUnit.DAYS.toMinutes(1)).append("d ");
        }
        if (minutes % TimeUnit.DAYS.toMinutes(1) >= 60) {
            text.append(minutes % TimeUnit.DAYS.toMinutes(1) / 60).append("h ");
        }
        if (minutes % 60 > 0 || text.length() == 0) {
            text.append(minutes % 60).append("m");
        }
        return text.toString().trim();
    }
}
