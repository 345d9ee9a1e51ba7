package ch.lorlenix.jira.jsu.util.field;

import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads and writes the value of any field of an issue, custom or system, by field or by field id.
 */
@Component
public class WorkflowUtils {
    /** The meta attribute of a workflow action that names the id of its transition screen. */
    private static final String FIELD_SCREEN_ID_META = "jira.fieldscreen.id";

    private final FieldManager fieldManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final FieldScreenManager fieldScreenManager;
    private final ChangeHistoryManager changeHistoryManager;
    private final UserManager userManager;
    private final FieldTypeConverter fieldTypeConverter;
    private final SystemFieldAccessor systemFieldAccessor;

    @Autowired
    public WorkflowUtils(@ComponentImport FieldManager fieldManager,
                         @ComponentImport FieldLayoutManager fieldLayoutManager,
                         @ComponentImport FieldScreenManager fieldScreenManager,
                         @ComponentImport ChangeHistoryManager changeHistoryManager,
                         @ComponentImport UserManager userManager,
                         FieldTypeConverter fieldTypeConverter,
                         SystemFieldAccessor systemFieldAccessor) {
        this.fieldManager = fieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.fieldScreenManager = fieldScreenManager;
        this.changeHistoryManager = changeHistoryManager;
        this.userManager = userManager;
        this.fieldTypeConverter = fieldTypeConverter;
        this.systemFieldAccessor = systemFieldAccessor;
    }

    /**
     * @param key the id of a system or custom field
     * @return the field, or null when there is no field with that id
     */
    public Field getFieldFromKey(String key) {
        return StringUtils.isBlank(key) ? null : fieldManager.getField(key);
    }

    /**
     * @return the value of the field in the issue: a custom field's value, or a system field's
     * through {@link SystemFieldAccessor}; null for a null field
     */
    public Object getFieldValueFromIssue(Issue issue, Field field) {
        if (field == null) {
            return null;
        }
        if (fieldManager.isCustomField(field)) {
            return issue.getCustomFieldValue((CustomField) field);
        }
        return systemFieldAccessor.getValue(issue, field);
    }

    /**
     * @return true for null, a blank string and an empty collection, map or array
     */
    public boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return StringUtils.isBlank((String) value);
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        } else if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /**
     * @return the screen shown on the transition, or null when it has none
     */
    public FieldScreen getFieldScreen(Issue issue, ActionDescriptor actionDescriptor) {
        Object screenId = actionDescriptor != null ? actionDescriptor.getMetaAttributes().get(FIELD_SCREEN_ID_META) : null;
        if (screenId == null || StringUtils.isBlank(screenId.toString())) {
            return null;
        }
        return fieldScreenManager.getFieldScreen(Long.valueOf(screenId.toString().trim()));
    }

    /**
     * Splits a list of field ids on the separator; blank ids are dropped.
     */
    public String[] getFieldIds(String fieldIds, String separator) {
        List<String> ids = new ArrayList<>();
        for (String id : StringUtils.splitByWholeSeparator(fieldIds, separator)) {
            if (StringUtils.isNotBlank(id)) {
                ids.add(id.trim());
            }
        }
        return ids.toArray(new String[0]);
    }

    /**
     * The values a user field was set to, from the change history, newest first; changes that
     * emptied the field are left out. The list may be modified by the caller.
     */
    public List<List<ApplicationUser>> getPreviousUserValues(Issue issue, Field field) {
        String historyName = fieldManager.isCustomField(field) ? field.getName() : field.getId();
        List<ChangeItemBean> changes = changeHistoryManager.getChangeItemsForField(issue, historyName);
        List<List<ApplicationUser>> values = new ArrayList<>();
        for (int i = changes.size() - 1; i >= 0; i--) {
            List<ApplicationUser> users = new ArrayList<>();
            for (String userKey : StringUtils.split(StringUtils.defaultString(changes.get(i).getTo()), ", ")) {
                ApplicationUser user = userManager.getUserByKey(userKey);
                if (user != null) {
                    users.add(user);
                }
            }
            if (!users.isEmpty()) {
                values.add(users);
            }
        }
        return values;
    }

    public void setFieldValue(ApplicationUser currentUser, MutableIssue issue, String fieldKey, Object value,
                              IssueChangeHolder changeHolder) {
        setFieldValue(currentUser, issue, fieldKey, value, changeHolder, false);
    }

    /**
     * @throws IllegalArgumentException when there is no field with that id or the value cannot be set
     */
    public void setFieldValue(ApplicationUser currentUser, MutableIssue issue, String fieldKey, Object value,
                              IssueChangeHolder changeHolder, boolean createTargetValue) {
        Field field = getFieldFromKey(fieldKey);
        if (field == null) {
            throw new IllegalArgumentException("Unable to find field '" + fieldKey + "'");
        }
        setFieldValue(currentUser, issue, field, value, changeHolder, createTargetValue);
    }

    public void setFieldValue(ApplicationUser currentUser, MutableIssue issue, Field field, Object value,
                              IssueChangeHolder changeHolder) {
        setFieldValue(currentUser, issue, field, value, changeHolder, false);
    }

    /**
     * Sets the value of the field in the issue and records the change in the holder, which may be
     * null. A String is first converted into the field's type.
     *
     * @param createTargetValue whether versions and components that do not exist yet are created
     * @throws IllegalArgumentException when the value cannot be converted or set
     */
    public void setFieldValue(ApplicationUser currentUser, MutableIssue issue, Field field, Object value,
                              IssueChangeHolder changeHolder, boolean createTargetValue) {
        IssueChangeHolder holder = changeHolder != null ? changeHolder : new DefaultIssueChangeHolder();
        try {
            Object newValue = value instanceof String
                    ? fieldTypeConverter.convertToRightObject(field, (String) value, issue, createTargetValue)
                    : fieldTypeConverter.avoidNullForCollections(field, value);
            if (fieldManager.isCustomField(field)) {
                CustomField customField = (CustomField) field;
                if (newValue instanceof Collection && ((Collection<?>) newValue).size() <= 1
                        && !fieldTypeConverter.isMatchingType(customField, newValue)) {
                    // a field of one value takes the one element of a converted collection
                    newValue = ((Collection<?>) newValue).isEmpty() ? null : ((Collection<?>) newValue).iterator().next();
                }
                if (newValue != null && !fieldTypeConverter.isMatchingType(customField, newValue)) {
                    throw new IllegalArgumentException("Value of type " + newValue.getClass().getName()
                            + " does not fit field '" + field.getName() + "'");
                }
                FieldLayoutItem fieldLayoutItem = fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem(customField);
                customField.updateValue(fieldLayoutItem, issue,
                        new ModifiedValue<>(issue.getCustomFieldValue(customField), newValue), holder);
                issue.setCustomFieldValue(customField, newValue);
            } else {
                systemFieldAccessor.setValue(currentUser, issue, field, newValue, createTargetValue, holder);
            }
        } catch (TypeMismatchException | ValueLookupException | UnsupportedOperationException e) {
            throw new IllegalArgumentException("Unable to set value of field '" + field.getName() + "': " + e.getMessage(), e);
        }
    }
}
