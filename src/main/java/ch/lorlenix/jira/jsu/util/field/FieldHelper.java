/*
 * Converts Jira issue field values to and from a map of string arrays keyed by sub-parameter name,
 * where the null key holds the field's main value. Reads start at getFieldValueParams or
 * getFieldDefaultParams: custom fields with a pending in-memory change are read from the issue,
 * orderable fields are populated into a holder map whose entry under the field id is flattened,
 * and a fixed set of non-orderable system fields is read directly from the issue getters. Writes
 * go through setFieldValuesMap, which turns the keys back into field-id-prefixed parameter names
 * and lets the field update the issue. Date values are rendered by two formatters built once in
 * the constructor.
 */
package ch.lorlenix.jira.jsu.util.field;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * helper class to execute field related actions on issues.
 *
 */
@Scanned
public class FieldHelper {

    /**
     * Every info and debug call below is wrapped in a level check, so the message strings are only
     * concatenated when that level is enabled.
     */
    private static final Logger LOG = Logger.getLogger(FieldHelper.class);

    @ComponentImport
    private final FieldManager fieldManager;
    @ComponentImport
    private final DateTimeFormatter defaultFormatter;
    @ComponentImport
    private final DateTimeFormatter userFormatter;
    @ComponentImport
    private final WatcherManager watcherManager;

    public FieldHelper(FieldManager fieldManager, DateTimeFormatterFactory factory, WatcherManager watcherManager) {
        this.fieldManager = fieldManager;
        // The default formatter uses the DATE style, so its dates are rendered without a time part.
        this.defaultFormatter = factory.formatter().withStyle(DateTimeStyle.DATE);
        this.watcherManager = watcherManager;
        // Derived from the default formatter, but uses the DATE_TIME_PICKER style and the logged-in
        // user's time zone and locale.
        this.userFormatter = defaultFormatter.forLoggedInUser().withStyle(DateTimeStyle.DATE_TIME_PICKER);
    }

    /**
     * Builds the "no value" result {null=[]}: one entry under the null key, which HashMap permits,
     * holding an empty array; it is returned for null values and for non-orderable fields asked
     * for defaults.
     */
    public static Map<String, String[]> createNullValuesMap() {
        final Map<String, String[]> valuesMap = new HashMap<>(1);
        valuesMap.put(null, new String[0]);

        return valuesMap;
    }

    /**
     * True only for a custom field whose type is a CascadingSelectCFType; null, system fields and
     * other custom field types all give false.
     */
    public static boolean isCascadingSelectField(final Field theField) {
        if (theField == null) {
            return false;
        }
        if (theField instanceof CustomField) {
            final CustomField theCustomField = (CustomField) theField;
            if (theCustomField.getCustomFieldType() instanceof CascadingSelectCFType) {
                return true;
            }
        }

        return false;
    }

    public Map<String, String[]> getFieldDefaultParams(final Field field, final Issue issue) {
        if (LOG.isInfoEnabled()) {
            LOG.info("get Default Values for field: " + field.getName());
        }
        if (!(field instanceof OrderableField)) {
            // not supported yet!
            return createNullValuesMap();
        }

        // Because orderableField is declared as OrderableField, overload resolution picks the
        // OrderableField version below rather than calling this method again.
        final OrderableField orderableField = (OrderableField) field;

        return getFieldDefaultParams(orderableField, issue);
    }

    public Map<String, String[]> getFieldDefaultParams(final OrderableField field, final Issue issue) {
        if (LOG.isInfoEnabled()) {
            LOG.info("get Default Values for orderable field: " + field.getName());
        }
        // populateDefaults fills the holder keyed by field id; a missing entry reads as null and
        // so becomes {null=[]} in the conversion step.
        final Map<String, Object> fieldValuesHolder = new HashMap<>();
        field.populateDefaults(fieldValuesHolder, issue);

        return getFieldValueParams(field.getName(), fieldValuesHolder.get(field.getId()));
    }

    public Map<String, String[]> getFieldValueParams(final Field field, final Issue issue) {
        // The cast to CustomField in the first branch relies on this check.
        if (fieldManager.isCustomField(field)) {
            // handle custom field
            return getCustomFieldValueParams((CustomField) field, issue);
        } else {
            // it's a system field
            return getSystemFieldValueParams(field, issue);
        }
    }

    private Map<String, String[]> getSystemFieldValueParams(final Field field, final Issue issue) {
        if (LOG.isInfoEnabled()) {
            LOG.info("get Values for system field: " + field.getName());
        }
        // Orderable system fields are read generically first, so the id checks below are reached
        // only for fields the manager does not report as orderable.
        if (fieldManager.isOrderableField(field)) {
            return getOrderableFieldValueParams((OrderableField) field, issue);
        }
        final String fieldId = field.getId();
        // At most one entry is ever stored, always under the null key; a recognised field with no
        // value leaves this map empty, unlike the {null=[]} result of createNullValuesMap.
        final Map<String, String[]> params = new HashMap<>(1);
        if ("project".equals(fieldId)) {
            if (issue.getProjectObject() != null && issue.getProjectId() != null) {
                // The project id is stored as a decimal string, e.g. project id 10000 gives
                // {null=["10000"]}.
                params.put(null, new String[]{issue.getProjectId().toString()});
            }
        } else if ("issuekey".equals(fieldId)) {
            // Key and summary are stored without a null check, so a null key or summary yields an
            // array holding one null element.
            params.put(null, new String[]{issue.getKey()});
        } else if ("priority".equals(fieldId)) {
            if (issue.getPriority() != null) {
                params.put(null, new String[]{issue.getPriority().getId()});
            }
        } else if ("reporter".equals(fieldId)) {
            if (issue.getReporterUser() != null) {
                params.put(null, new String[]{issue.getReporterUser().getUsername()});
            }
        } else if ("summary".equals(fieldId)) {
            params.put(null, new String[]{issue.getSummary()});
        } else if ("created".equals(fieldId)) {
            if (issue.getCreated() != null) {
                // Dates go through the user formatter, so the string follows the logged-in user's
                // zone and locale in DATE_TIME_PICKER style.
                params.put(null, new String[]{getDateForLoggedInUser(issue.getCreated())});
            }
        } else if ("updated".equals(fieldId)) {
            if (issue.getUpdated() != null) {
                params.put(null, new String[]{getDateForLoggedInUser(issue.getUpdated())});
            }
        } else if ("resolutiondate".equals(fieldId)) {
            if (issue.getResolutionDate() != null) {
                params.put(null, new String[]{getDateForLoggedInUser(issue.getResolutionDate())});
            }
        } else if ("status".equals(fieldId)) {
            if (issue.getStatus() != null) {
                params.put(null, new String[]{issue.getStatusId()});
            }
        } else if ("timeoriginalestimate".equals(fieldId)) {
            if (issue.getOriginalEstimate() != null) {
                // Estimates and time spent are the raw Long values as strings, e.g. 3600 becomes
                // "3600".
                params.put(null, new String[]{issue.getOriginalEstimate().toString()});
            }
        } else if ("timeestimate".equals(fieldId)) {
            if (issue.getEstimate() != null) {
                params.put(null, new String[]{issue.getEstimate().toString()});
            }
        } else if ("timespent".equals(fieldId)) {
            if (issue.getTimeSpent() != null) {
                params.put(null, new String[]{issue.getTimeSpent().toString()});
            }
        } else if ("votes".equals(fieldId)) {
            if (issue.getVotes() != null) {
                params.put(null, new String[]{issue.getVotes().toString()});
            }
        } else if ("watches".equals(fieldId)) {
            // The stored value is the list of watcher user keys, not the count; a zero or null
            // count leaves the map empty.
            if (issue.getWatches() != null && issue.getWatches() > 0L) {
                final Collection<String> watcherUserKeys = watcherManager.getWatcherUserKeys(issue);
                // The keys are copied into a list and sized to the collection, so three watchers
                // give a three-element array.
                params.put(null, new ArrayList<>(watcherUserKeys).toArray(new String[watcherUserKeys.size()]));
            }
        } else {
            // TODO handle other system field
            throw new FieldException("System field '" + field.getId() + "' is not supported!");
        }

        return params;
    }

    private Map<String, String[]> getCustomFieldValueParams(final CustomField field, final Issue issue) {
        if (LOG.isInfoEnabled()) {
            LOG.info("get Values for custom field: " + field.getName());
        }
        // The cast assumes the caller passes a MutableIssue; when this field has a pending
        // modification, its value is read via getCustomFieldValue, otherwise the populateFromIssue
        // path below is used.
        if (((MutableIssue) issue).getModifiedFields().containsKey(field.getId())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("custom field '" + field.getName()
                        + "' got modified... so use alternative access to its values.");
            }
            // Starts from params built from the field alone, so a null value still passes a
            // CustomFieldParams object on to the conversion step.
            CustomFieldParams paramsFromIssue = new CustomFieldParamsImpl(field);
            final Object value = issue.getCustomFieldValue(field);
            if (value != null) {
                paramsFromIssue = new CustomFieldParamsImpl(field, value);
                paramsFromIssue.transformObjectsToStrings();
            }

            return getFieldValueParams(field.getName(), paramsFromIssue);
        }
        return getOrderableFieldValueParams((OrderableField) field, issue);
    }

    /**
     * populateFromIssue fills the holder keyed by field id, and only the entry under that id is
     * converted.
     */
    private Map<String, String[]> getOrderableFieldValueParams(final OrderableField field, final Issue issue) {
        final Map<String, Object> fieldValuesHolder = new HashMap<>();
        field.populateFromIssue(fieldValuesHolder, issue);

        return getFieldValueParams(field.getName(), fieldValuesHolder.get(field.getId()));
    }

    /**
     * Conversion rules: null gives {null=[]}; CustomFieldParams gives one entry per key with its
     * values; any other Collection gives {null=[...]}; anything else gives
     * {null=[value.toString()]}, e.g. Long 5 gives {null=["5"]}.
     */
    private Map<String, String[]> getFieldValueParams(final String fieldname, final Object valueObject) {
        final Map<String, String[]> params;
        if (valueObject == null) {
            params = FieldHelper.createNullValuesMap();
        } else {
            params = new HashMap<>(1);

            if (valueObject instanceof CustomFieldParams) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("field '" + fieldname
                            + "' is of type CustomFieldParams. convert all key/values to string arrays.");
                }
                final CustomFieldParams customFieldParams = (CustomFieldParams) valueObject;
                for (final String key : customFieldParams.getAllKeys()) {
                    params.put(key, convertValueObjectCollectionToStringArray(customFieldParams.getValuesForKey(key)));
                }
            } else if (valueObject instanceof Collection) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("field '" + fieldname + "' is of type Collection. just convert to a string array.");
                }
                params.put(null, convertValueObjectCollectionToStringArray((Collection<?>) valueObject));
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("field '" + fieldname
                            + "' has a simple value. create a string array with the given value.");
                }
                params.put(null, new String[]{valueObject.toString()});
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("field '" + fieldname + "': " + prettyPrintValuesMap(params));
        }
        return params;
    }

    /**
     * A null or empty collection gives an empty array; otherwise the typed toArray is tried first,
     * which works when every element is a String or null.
     */
    private String[] convertValueObjectCollectionToStringArray(final Collection<?> valueObjectCollection) {
        if (valueObjectCollection == null || valueObjectCollection.isEmpty()) {
            return new String[0];
        }

        try {
            return valueObjectCollection.toArray(new String[valueObjectCollection.size()]);
        } catch (final Throwable ex) {
            final Object[] valueObjectsAsArray = valueObjectCollection.toArray();
            final String[] values = new String[valueObjectsAsArray.length];
            for (int i = 0; i < valueObjectsAsArray.length; i++) {
                String value = null;
                final Object valueObject = valueObjectsAsArray[i];
                if (valueObject != null) {
                    value = valueObject instanceof String ? (String) valueObject : valueObject.toString();
                }
                values[i] = value;
            }

            return values;
        }
    }

    /**
     * Only orderable fields can be written; any other field is logged at warn level and the issue
     * is left unchanged.
     */
    public void setFieldValuesMap(final Field field, final MutableIssue issue,
                                  final Map<String, String[]> valuesMap) {
        if (field instanceof OrderableField) {
            setOrderableFieldValuesMap((OrderableField) field, issue, valuesMap);
        } else {
            if (LOG.isEnabledFor(Level.WARN)) {
                LOG.warn("setFieldValuesMap: field '" + field.getId() + "' not yet supported!");
            }
        }
    }

    private void setOrderableFieldValuesMap(final OrderableField field, final MutableIssue issue,
                                            final Map<String, String[]> valuesMap) {
        // The null key maps to the bare field id and any other key to "id:key", e.g. {null=["A"],
        // "1"=["B"]} for customfield_10001 becomes {"customfield_10001"=["A"],
        // "customfield_10001:1"=["B"]}.
        final Map<String, String[]> parameters = new HashMap<>(valuesMap.size());
        for (final Map.Entry<String, String[]> entry : valuesMap.entrySet()) {
            String key = field.getId();
            if (entry.getKey() != null) {
                key += ":" + entry.getKey();
            }
            parameters.put(key, entry.getValue());
        }
        final Map fieldValuesHolder = new HashMap<>();
        // The order matters: populateFromParams parses the parameters into the holder, and
        // updateIssue then applies that holder to the issue, with no layout item passed.
        field.populateFromParams(fieldValuesHolder, parameters);
        field.updateIssue(null, issue, fieldValuesHolder);
    }

    /**
     * Renders a map as text for debug logging only, e.g. {null=[a,b],x=[]}; a null key prints as
     * "null", and key order follows the HashMap's iteration order.
     */
    private String prettyPrintValuesMap(final Map<String, String[]> params) {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (final Iterator<String> keyIterate = params.keySet().iterator(); keyIterate.hasNext(); ) {
            final String key = keyIterate.next();
            sb.append(key).append("=[");
            final String[] values = params.get(key);
            if (values != null && values.length > 0) {
                for (final Iterator<String> valueIterate = Arrays.asList(values).iterator(); valueIterate.hasNext(); ) {
                    sb.append(valueIterate.next());
                    if (valueIterate.hasNext()) {
                        sb.append(",");
                    }
                }
            }
            sb.append("]");
            if (keyIterate.hasNext()) {
                sb.append(",");
            }
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Uses the DATE-style formatter built from the factory's default, so no time part is rendered
     * and the logged-in user's settings are not applied.
     */
    public String getDateInDefaultTimeZoneAndLocale(final Date date) {
        return defaultFormatter.format(date);
    }

    /**
     * Uses the logged-in user's formatter; the created, updated and resolution date reads above
     * all go through this method.
     */
    public String getDateForLoggedInUser(final Date date) {
        return userFormatter.format(date);
    }

}
