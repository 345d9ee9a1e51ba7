package ch.lorlenix.jira.jsu.util.field;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The lists of fields offered on the configuration screens, and what a field allows on a screen.
 */
@Component
public class FieldCollectionsUtils {
    /** System fields that SystemFieldAccessor refuses to set. */
    private static final Collection<String> NOT_SETTABLE_FIELD_IDS = Arrays.asList(
            "issuekey", "project", "subtasks", "issuetype", "status", "attachment", "comment", "thumbnail",
            "timetracking", "workratio");
    /** A value is required in these system fields, so they cannot be cleared. */
    private static final Collection<String> NOT_CLEARABLE_FIELD_IDS = Arrays.asList("summary");
    private static final Collection<String> TEXT_FIELD_IDS = Arrays.asList("summary", "description", "environment");
    private static final Collection<String> VERSION_FIELD_IDS = Arrays.asList("versions", "fixVersions");
    /**
     * The time tracking fields are shown on a screen as the one "timetracking" field, which cannot
     * hold a message for each of them.
     */
    private static final Collection<String> TIME_TRACKING_FIELD_IDS = Arrays.asList("timeoriginalestimate", "timeestimate", "timespent");
    private static final String TIME_TRACKING_FIELD_ID = "timetracking";
    private static final Comparator<Field> BY_NAME = Comparator.comparing(Field::getName, String.CASE_INSENSITIVE_ORDER);

    private final FieldManager fieldManager;
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;

    @Autowired
    public FieldCollectionsUtils(@ComponentImport FieldManager fieldManager,
                                 @ComponentImport CustomFieldManager customFieldManager,
                                 @ComponentImport FieldLayoutManager fieldLayoutManager) {
        this.fieldManager = fieldManager;
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
    }

    /** Every field that can be set to no value. */
    public List<Field> getAllClearableFields() {
        return getCopyToFields().stream()
                .filter(field -> !NOT_CLEARABLE_FIELD_IDS.contains(field.getId()))
                .collect(Collectors.toList());
    }

    public List<CustomField> getAllCustomFields() {
        return getCustomFields(field -> true);
    }

    /** Custom fields of a single select or radio buttons. */
    public List<CustomField> getAllSelectRadioFields() {
        return getCustomFields(field -> field.getCustomFieldType() instanceof SelectCFType);
    }

    /** Custom fields that select one project. */
    public List<CustomField> getAllProjectSelectRadioFields() {
        return getCustomFields(field -> field.getCustomFieldType() instanceof ProjectCFType);
    }

    /** Every field whose value can be read. */
    public List<Field> getCopyFromFields() {
        return sorted(fieldManager.getAllSearchableFields(), field -> true);
    }

    /** Every field whose value can be set. */
    public List<Field> getCopyToFields() {
        return sorted(fieldManager.getAllSearchableFields(),
                field -> fieldManager.isOrderableField(field) && !NOT_SETTABLE_FIELD_IDS.contains(field.getId()));
    }

    public List<Field> getAllVersionFields() {
        return sorted(fieldManager.getAllSearchableFields(), field -> VERSION_FIELD_IDS.contains(field.getId())
                || field instanceof CustomField && ((CustomField) field).getCustomFieldType() instanceof VersionCFType);
    }

    public List<Field> getAllTextFields() {
        return sorted(fieldManager.getAllSearchableFields(), this::isStringFieldType);
    }

    /** Every field whose value can be checked against a regular expression. */
    public List<Field> getAllRegexpFields() {
        return getCopyFromFields();
    }

    /** Whether the field holds plain text. */
    public boolean isStringFieldType(Field field) {
        if (field instanceof CustomField) {
            CustomFieldType<?, ?> customFieldType = ((CustomField) field).getCustomFieldType();
            return customFieldType instanceof GenericTextCFType;
        }
        return field != null && TEXT_FIELD_IDS.contains(field.getId());
    }

    public boolean isFieldOnScreen(Issue issue, Field field, FieldScreen fieldScreen) {
        if (field == null || fieldScreen == null) {
            return false;
        }
        String fieldId = TIME_TRACKING_FIELD_IDS.contains(field.getId()) ? TIME_TRACKING_FIELD_ID : field.getId();
        return fieldScreen.containsField(fieldId);
    }

    /** Whether the field layout of the issue requires a value in the field. */
    public boolean isFieldRequired(Issue issue, Field field) {
        return field instanceof OrderableField
                && fieldLayoutManager.getFieldLayout(issue).getFieldLayoutItem((OrderableField<?>) field).isRequired();
    }

    /** Whether a message cannot be shown at the field itself, but only above the screen. */
    public boolean cannotSetValidationMessageToField(Field field) {
        return field != null && TIME_TRACKING_FIELD_IDS.contains(field.getId());
    }

    private List<CustomField> getCustomFields(Predicate<CustomField> filter) {
        List<CustomField> fields = customFieldManager.getCustomFieldObjects().stream().filter(filter).collect(Collectors.toList());
        fields.sort(BY_NAME);
        return fields;
    }

    private static List<Field> sorted(Collection<Field> fields, Predicate<Field> filter) {
        List<Field> found = new ArrayList<>();
        for (Field field : fields) {
            if (filter.test(field)) {
                found.add(field);
            }
        }
        found.sort(BY_NAME);
        return found;
    }
}
