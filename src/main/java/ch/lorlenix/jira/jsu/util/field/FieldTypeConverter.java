package ch.lorlenix.jira.jsu.util.field;

import ch.lorlenix.jira.jsu.util.SafeTypeCastUtil;
import ch.lorlenix.jira.jsu.util.condition.checkers.ConverterString;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;
import ch.lorlenix.jira.jsu.util.timetracking.TimeTrackingService;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.ofbiz.core.entity.GenericEntity;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains logic to convert String values into instances of appropriate type depending on the field (system/custom).
 */
@Component
public class FieldTypeConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FieldTypeConverter.class);

    private static final String LOG_FMT_CF_GET_OPTIONS_NULL = "Issue '{}' custom field '{}' returned null for getOptions.";
    private static final String LOG_FMT_CONVERT_TOKEN_FAILED = "Could not convert the value of token '{}', trying conversion of un-tokenized value '{}'.";

    private static final String MSG_FMT_COULD_NOT_PARSE_AS = "Could not parse the argument ''{0}'' as a ''{1}''.";

    private static final String STR_FMT_NOT_GTE = "The argument '%s' with the value %s must be greater than or equal to %s.";
    private static final String STR_FMT_NOT_NULL = "The argument '%s' may not be null.";
    private static final String STR_UNDERSCORE = "_";

    private static final Pattern PATTERN_CASCADE_SELECT_SPLIT_MULTI_VALUE = Pattern.compile("\\s*[,#]\\s*");
    private static final Pattern PATTERN_WHITE_SPACE = Pattern.compile("\\s");

    /**
     * The combiners keep the first holder. A sequential reduce never calls them; the sums below
     * reduce sequentially into one holder.
     */
    private static final BinaryOperator<Mutable<Double>> MUTABLE_DOUBLE_COMBINER = (dbl1, dbl2) -> dbl1;
    private static final BinaryOperator<Mutable<Long>> MUTABLE_LONG_COMBINER = (lng1, lng2) -> lng1;

    /**
     * This matches year-month-day and hours:minutes:seconds with optional fraction digits,
     * allowing one-digit months and days and surrounding blanks.
     */
    private static final Pattern PATTERN_JDBC_TIMESTAMP = Pattern.compile(
            "^\\s*([0-9]{4})-([0-1]?[0-9])-([0-3]?[0-9])"
            + "\\s+([0-2][0-9]):([0-5][0-9]):([0-5][0-9])\\.?([0-9]{0,9})\\s*$");

    private static final String STRING_FIELD_CONVERT_MULTI_VALUE_DELIMITER = ", ";

    /**
     * Null elements are skipped. The holder stays null until the first number, so a collection
     * without numbers sums to null, not 0.
     */
    private static final BiFunction<Mutable<Double>, Number, Mutable<Double>> NUMBER_TO_DOUBLE_ACCUMULATOR = (doubleMutable, number) -> {
        if (number != null) {
            Double accumulatedValue = ObjectUtils.defaultIfNull(doubleMutable.getValue(), NumberUtils.DOUBLE_ZERO);
            doubleMutable.setValue(accumulatedValue + number.doubleValue());
        }
        return doubleMutable;
    };
    private static final BiFunction<Mutable<Long>, Number, Mutable<Long>> NUMBER_TO_LONG_ACCUMULATOR = (longMutable, number) -> {
        if (number != null) {
            Long accumulatedValue = ObjectUtils.defaultIfNull(longMutable.getValue(), NumberUtils.LONG_ZERO);
            longMutable.setValue(accumulatedValue + number.longValue());
        }
        return longMutable;
    };

    private final ApplicationProperties applicationProperties;
    private final ConstantsManager constantsManager;
    private final FieldManager fieldManager;
    private final IssueSecurityLevelManager issueSecurityLevelManager;
    private final OptionsManager optionsManager;
    private final PriorityManager priorityManager;
    private final ProjectComponentManager projectComponentManager;
    private final ProjectManager projectManager;
    private final UserManager userManager;
    private final VersionManager versionManager;
    private final ConverterString converterString;
    private final TimeTrackingService timeTrackingService;

    @Autowired
    public FieldTypeConverter(@ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport IssueSecurityLevelManager issueSecurityLevelManager,
            @ComponentImport OptionsManager optionsManager,
            @ComponentImport PriorityManager priorityManager,
            @ComponentImport ProjectComponentManager projectComponentManager,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport UserManager userManager,
            @ComponentImport VersionManager versionManager,
            ConverterString converterString,
            TimeTrackingService timeTrackingService) {
        this.applicationProperties = applicationProperties;
        this.constantsManager = constantsManager;
        this.fieldManager = fieldManager;
        this.issueSecurityLevelManager = issueSecurityLevelManager;
        this.optionsManager = optionsManager;
        this.priorityManager = priorityManager;
        this.projectComponentManager = projectComponentManager;
        this.projectManager = projectManager;
        this.userManager = userManager;
        this.versionManager = versionManager;
        this.converterString = converterString;
        this.timeTrackingService = timeTrackingService;
    }

    private static IssueConstant findIssueConstant(@Nonnull Collection<? extends IssueConstant> allConstants,
        @Nullable String value) throws ValueLookupException {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            return findIssueConstantByName(allConstants, value);
        } catch (ValueLookupException e) {
            try {
                return findIssueConstantById(allConstants, value);
            } catch (ValueLookupException ex) {
                throw new ValueLookupException("Cannot find issue constant with name or id '" + value + "'.");
            }
        }
    }

    private static IssueConstant findIssueConstantByName(@Nonnull Collection<? extends IssueConstant> allConstants,
        @Nullable String value) throws ValueLookupException {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        // iterate to look for "name" ignoring case
        for (IssueConstant issueConstant : allConstants) {
            if (issueConstant.getName().equalsIgnoreCase(value)) {
                return issueConstant;
            }
        }
        throw new ValueLookupException("Cannot find issue constant with name '" + value + "'.");
    }

    private static IssueConstant findIssueConstantById(@Nonnull Collection<? extends IssueConstant> allConstants,
        @Nullable String value) throws ValueLookupException {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        for (IssueConstant issueConstant : allConstants) {
            if (issueConstant.getId().equalsIgnoreCase(value)) {
                return issueConstant;
            }
        }
        throw new ValueLookupException("Cannot find issue constant with id '" + value + "'.");
    }

    private static Object firstValue(@Nullable Collection<?> col) {
        // Null and empty collections both give null.
        int s = (col != null) ? col.size() : 0;
        if (s == 0) {
            return null;
        }
        return col.iterator().next();
    }

    public static Set<String> convertToSetForLabels(@Nullable String newValue) {
        Set<String> set = new HashSet<>();

        // Only spaces separate labels, so tabs stay inside a token.
        StringTokenizer st = new StringTokenizer(ObjectUtils.defaultIfNull(newValue, ""), " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (StringUtils.isNotBlank(token)) {
                set.add(token);
            }
        }

        return set;
    }

    public static Set<Label> convertToLabelSet(@Nullable String newValue) {
        Set<Label> set = new HashSet<>();

        StringTokenizer st = new StringTokenizer(ObjectUtils.defaultIfNull(newValue, ""), " ");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (StringUtils.isNotBlank(token)) {
                set.add(new Label(null, 0L, token));
            }
        }

        return set;
    }

    private static Set<String> convertToSetForLabels(@Nullable Label newValue) {
        Set<String> set = new HashSet<>();

        if (newValue != null) {
            set.add(newValue.getLabel());
        }

        return set;
    }

    private static Set<Label> convertToSetForLabelsSet(@Nullable Collection<?> col) {
        Set<Label> set = new HashSet<>();

        if (!CollectionUtils.isEmpty(col)) {
            for (Object o : col) {
                if (o == null) {
                    continue;
                }

                // Label instances are kept, and other values use toString without any whitespace
                // replacement.
                if (o instanceof Label) {
                    set.add((Label)o);
                } else {
                    set.add(new Label(null, 0L, o.toString()));
                }
            }
        }

        return set;
    }

    /**
     * Converts the given value into a set of labels.
     *
     * @param newValue a label, a collection of values or a value whose string form holds labels separated by blanks or commas
     * @return the labels, at least an empty set, never null
     */
    public Set<Label> convertToSetForLabelsSet(@Nullable Object newValue) {
        Set<Label> set;

        if (newValue == null || (newValue instanceof Collection && ((Collection<?>) newValue).isEmpty())) {
            set = new HashSet<>();

        } else if (newValue instanceof Label) {
            set = new HashSet<>();
            set.add((Label) newValue);

        } else if (newValue instanceof Collection) {
            set = convertToSetForLabelsSet((Collection<?>) newValue);

        } else {
            // Commas count as separators too, so "a,b c" gives a, b and c.
            String stringValue = ObjectUtils.defaultIfNull(convertToString(newValue), "").replaceAll(",", " ");
            set = convertToLabelSet(stringValue);
        }

        return set;
    }

    /**
     * Converts the given value into a set of label strings.
     *
     * @param newValue a label, a collection of values or a value whose string form holds labels separated by blanks or commas
     * @return the label strings, at least an empty set, never null
     */
    public Set<String> convertToSetForLabels(@Nullable Object newValue) {
        Set<String> set;

        if (newValue == null || (newValue instanceof Collection && ((Collection<?>) newValue).isEmpty())) {
            set = new HashSet<>();

        } else if (newValue instanceof Label) {
            set = convertToSetForLabels((Label) newValue);

        } else if (newValue instanceof Collection) {
            set = convertToSetForLabels((Collection<?>) newValue);

        } else {
            String stringValue = ObjectUtils.defaultIfNull(convertToString(newValue), "").replaceAll(",", " ");
            set = convertToSetForLabels(stringValue);
        }

        return set;
    }

    private Set<String> convertToSetForLabels(@Nullable Collection<?> col) {
        Set<String> set = new HashSet<>();

        if (!CollectionUtils.isEmpty(col)) {
            for (Object o : col) {
                if (o == null) {
                    continue;
                }

                String converted = convertToString(o);
                if (StringUtils.isNotBlank(converted)) {
                    // labels must not contain white space
                    set.add(PATTERN_WHITE_SPACE.matcher(converted.trim()).replaceAll(STR_UNDERSCORE));
                }
            }
        }

        return set;
    }

    /**
     * Method returns a string map that contains either an option if it is
     * valid for this field or at least an option for the destination mapping
     * related to the same parent option or lastly the most high rooted
     * option that is retrieved from the source option.
     * <p>
     *
     * @param destinationIssue used to retrieve the destination issue
     * @param customField of the destination issue
     * @param sourceOption option that was taken from the issue we want to map
     * to the destination issue if it was possible
     * @return map of the parent and child option or null if information does not suffice
     */
    public static Map<String, Option> convertOptionToCascadingSelect(@Nonnull Issue destinationIssue,
            @Nonnull CustomField customField, @Nullable Option sourceOption) {

        Option option = null;
        FieldConfig sourceFieldConfig = (sourceOption != null) ? sourceOption.getRelatedCustomField() : null;

        // An option already belonging to the destination's relevant config is reused directly.
        if (sourceFieldConfig != null && sourceFieldConfig.equals(customField.getRelevantConfig(destinationIssue))) {
            option = sourceOption;

        } else {
            Options options = getAvailableRootOptions(destinationIssue, customField);
            if (options != null) {
                if (sourceOption != null && sourceOption.getParentOption() != null) {
                    // A child is found through its parent's value, and then by its own value
                    // ignoring case.
                    Option parentOption = options.getOptionForValue(sourceOption.getParentOption().getValue(), null);
                    if (parentOption != null) {
                        String sourceOptionValue = sourceOption.getValue();
                        for (Option childOption : parentOption.getChildOptions()) {
                            if (childOption != null && childOption.getValue() != null
                                    && childOption.getValue().equalsIgnoreCase(sourceOptionValue)) {
                                option = childOption;
                                break;
                            }
                        }
                    }
                } else if (sourceOption != null) {
                    // A root option is looked up by its value among the destination's root
                    // options.
                    option = options.getOptionForValue(sourceOption.getValue(), null);
                }
            } else if (LOGGER.isWarnEnabled()) {
                LOGGER.warn(LOG_FMT_CF_GET_OPTIONS_NULL, destinationIssue.getKey(), customField.getName());
            }
        }

        return convertOptionToCascadingSelect(option);
    }

    /**
     * Returns a string map that contains the given option, if not null, as a
     * value and the keys of {@link com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType#PARENT_KEY} and "1"
     * at the time being.
     *
     * @param option the sub-option
     * @return from cascading custom field converted option
     */
    private static Map<String,Option> convertOptionToCascadingSelect(@Nullable Option option) {
        if (option == null) {
            return null;
        }

        Map<String,Option> result = new HashMap<>();

        // A child maps to its parent under PARENT_KEY and itself under "1". A root maps to itself
        // under PARENT_KEY only.
        Option upperOption = option.getParentOption();
        if (upperOption != null) {
            result.put(CascadingSelectCFType.PARENT_KEY, upperOption);
            result.put("1", option);
        } else {
            result.put(CascadingSelectCFType.PARENT_KEY, option);
        }

        return result;
    }

    // BEGIN main logic methods

    /**
     * Checks if the given field is matching the type of the given object.
     *
     * @param customField to get the type checked
     * @param value to check if it is matching the type of the field
     * @return true if matched
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean isMatchingType(@Nonnull CustomField customField, @Nullable Object value) {
        CustomFieldType<?,?> customFieldType = customField.getCustomFieldType();

        if (customFieldType instanceof CascadingSelectCFType) {
            // Cascading selects accept only a map or field params, whatever their content.
            return value instanceof Map || value instanceof CustomFieldParams;
        }

        if (isCollectionField(customField)) {
            return value instanceof Collection;
        }

        // Any value the type can render without an exception counts as a match, and null can pass
        // this check.
        try {
            ((CustomFieldType) customFieldType).getStringFromSingularObject(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isCollectionField(@Nonnull Field field) {

        // ISSUETYPE, PRIORITY, STATUS, SECURITY, RESOLUTION -> single values
        if (fieldManager.isCustomField(field)) {
            CustomFieldType<?,?> type = ((CustomField) field).getCustomFieldType();
            return (type instanceof MultiGroupCFType) || (type instanceof MultiUserCFType)
                    || (type instanceof VersionCFType) || (type instanceof LabelsCFType) || (type instanceof MultiSelectCFType);
        } else {
            String fieldId = field.getId();
            // These system fields hold several values; the other system fields hold single values.
            return
              "versions".equals(fieldId) || "fixVersions".equals(fieldId)
              || "components".equals(fieldId) || "issuelinks".equals(fieldId) || "subtasks".equals(fieldId)
              || "attachment".equals(fieldId) || "labels".equals(fieldId) || "voter".equals(fieldId) || "watcher".equals(fieldId) || "watches".equals(fieldId);
        }
    }

    /**
     * Avoids null values to be set for some common collection type fields.
     *
     * @param field potentially common collection type field
     * @param value original value to set
     * @return if necessary a new safe collection value
     */
    public Object avoidNullForCollections(@Nonnull Field field, @Nullable Object value) {
        if (isCollectionField(field)) {
            return toSafeCollection(value);
        }
        return value;
    }

    /**
     * Returns a safe collection, whereby null values always become an empty list.
     *
     * @param value any object
     * @return a safe collection
     */
    public static Collection<?> toSafeCollection(@Nullable Object value) {
        if (value == null) {
            // Null becomes a new mutable list.
            return new ArrayList<>();
        } else {
            if (value instanceof Collection) {
                // NOTE use the original collection
                return (Collection<?>) value;
            } else {
                List<Object> list = new ArrayList<>();
                list.add(value);
                return list;
            }
        }
    }

    /**
     * Tries to truncate the provided list when necessary to not exceed the given maximum size.
     *
     * @param <T> the type of a list item
     * @param maxSize maximum list size
     * @param truncateBeginning if true the first items will be cut off, otherwise the last items
     * @param list the original list
     * @return the original or a new list when necessary to truncate the list, can be null
     */
    private static <T> List<T> truncateList(int maxSize, boolean truncateBeginning, @Nullable List<T> list) {
        // A negative maxSize throws IllegalArgumentException.
        Validate.isTrue(maxSize >= 0, STR_FMT_NOT_GTE, "maxSize", maxSize, 0L);

        if (list == null) {
            return null;
        }

        final int size = list.size();
        if (size <= maxSize) {
            return list;
        }

        // The result is a subList view sharing the backing list. Example: maxSize 2 on [a, b, c]
        // gives [b, c] from the beginning, or [a, b] from the end.
        return (!truncateBeginning) ? list.subList(0, maxSize) : list.subList(size - maxSize, size);
    }

    /**
     * Converts the given String value into an object of the appropriate type for the given custom field, taking into
     * considerations the special requirements and constraints of some customField types.
     *
     * @param field custom field where the provided object is to be stored
     * @param value value as a String to be stored into target field
     * @param createTargetValue when this is set to false, versions and components which do not exist are not created
     * @param destinationIssue used to retrieve a field value
     * @return object of appropriate type
     *
     * @throws TypeMismatchException if field not supported or conversion does not result in appropriate target type
     * @throws ValueLookupException if value cannot be found in the target system
     */
    public Object convertToRightObject(@Nonnull Field field, @Nullable String value, @Nonnull Issue destinationIssue,
            boolean createTargetValue) throws TypeMismatchException, ValueLookupException {
        Object convertedValue;

        // A null value still passes through avoidNullForCollections, so collection fields get an
        // empty list.
        if (value == null) {
            convertedValue = null;
        } else if (fieldManager.isCustomField(field)) {
            CustomFieldType<?,?> customFieldType = ((CustomField) field).getCustomFieldType();
            if (customFieldType instanceof VersionCFType) {
                convertedValue = convertValueToVersions(destinationIssue, value, createTargetValue);

            } else if (customFieldType instanceof MultiUserCFType) {
                convertedValue = convertValueToMultipleUsers(value);

            } else if (customFieldType instanceof MultipleSettableCustomFieldType) {
                // The order matters. "Red, Blue" is first tried as one option named "Red, Blue",
                // and only then as "Red" and "Blue".
                Collection<Collection<String>> collOfValueColl;
                if (!StringUtils.isBlank(value)) {
                    // NOTE: the order of the colls is relevant, the whole single value is tried
                    //       before the split values
                    collOfValueColl = Arrays.asList(
                            Collections.singletonList(value.trim()),
                            splitDelimitedValuesForOptions(value)
                            );
                } else {
                    collOfValueColl = null;
                }

                if (!CollectionUtils.isEmpty(collOfValueColl)) {
                    Object intermediateConvertedResult = null;
                    for (Collection<String> valueColl : collOfValueColl) {
                        if (customFieldType instanceof MultiSelectCFType) {
                            intermediateConvertedResult = convertToOptionList((CustomField) field, valueColl, destinationIssue);
                        } else if (customFieldType instanceof CascadingSelectCFType) {
                            intermediateConvertedResult = convertToCascadingSelectOptionNames(destinationIssue, (CustomField) field, valueColl);
                        } else {
                            // for 'SelectCFType' or unknown (MultipleSettable) custom field types
                            intermediateConvertedResult = convertToOptionList((CustomField) field, valueColl, destinationIssue);
                        }

                        // A null result means nothing matched, so the next reading is tried.
                        if (intermediateConvertedResult != null) {
                            // only process until a match could be found
                            break;
                        }
                    }
                    // When both readings fail, the value stays null, and collection fields turn it
                    // into an empty list below.
                    convertedValue = intermediateConvertedResult;
                } else {
                    convertedValue = null;
                }
            } else {
                // Other custom types parse the string themselves, and their exceptions propagate.
                convertedValue = customFieldType.getSingularObjectFromString(value);
            }
        } else {
            // System fields need the issue's project. Validate.notNull throws NullPointerException
            // when it is missing.
            Project project = Validate.notNull(destinationIssue.getProjectObject(),
                    STR_FMT_NOT_NULL, "issue.projectObject");
            convertedValue = convertToSystemFieldType(value, field, project, createTargetValue);
        }

        return avoidNullForCollections(field, convertedValue);
    }

    /**
     * Converts the given value string into a value for a given jira system field.
     *
     * If the retrieved object is a common instance of {@link Collection} and there is a chance of it being a {@code null} value,
     * then it is strongly advised to avoid this by replacing it with an instance of {@link java.util.ArrayList}.
     *
     * @param value value to set as string.
     * @param field jira system field to be updated.
     * @param targetProject project which indicates the target of a possible copied versions or components.
     * @param createTargetValue when this is set to false, versions and components which do not exist are not created
     * @return object of appropriate type for the system field.
     *
     * @throws TypeMismatchException when object cannot be converted.
     * @throws ValueLookupException when the value is not found.
     */
    private Object convertToSystemFieldType(@Nullable String value, @Nonnull Field field, @Nonnull Project targetProject,
            boolean createTargetValue) throws TypeMismatchException, ValueLookupException {

        String fieldId = field.getId();

        // special treatment of specific fields, where expected type does not match
        if ("components".equals(fieldId)) {
            return convertToTargetProjectComponent(targetProject, value, createTargetValue);

        } else if ("versions".equals(fieldId) || "fixVersions".equals(fieldId)) {
            return convertValueToVersions(targetProject, value, createTargetValue);

        } else if ("labels".equals(fieldId)) {

            return convertToLabelSet(value);

        } else if ("priority".equals(fieldId)) {
            // Constants are matched by name ignoring case first, then by id.
            return findIssueConstant(constantsManager.getPriorities(), value);

        } else if ("resolution".equals(fieldId)) {
            return findIssueConstant(constantsManager.getResolutions(), value);

        } else if ("security".equals(fieldId)) {
            return findSecurityLevel(value);

        } else if ("watches".equals(fieldId)) {
            return convertValueToMultipleUsers(value);

        } else if ("issuetype".equals(fieldId)) {

            // Regular issue types are tried first, then sub-task types. A failure of the second
            // lookup propagates.
            try {
                return findIssueConstant(constantsManager.getRegularIssueTypeObjects(), value);
            } catch (ValueLookupException e) {
                return findIssueConstant(constantsManager.getSubTaskIssueTypeObjects(), value);
            }

        } else if ("project".equals(fieldId)) {

            return findProject(value);

        } else if ("status".equals(fieldId)) {
            return findIssueConstant(constantsManager.getStatuses(), value);
        } else if ("timeestimate".equals(fieldId) || "timeoriginalestimate".equals(fieldId) || "timespent".equals(fieldId)) {
            return timeTrackingService.parseDuration(value);
        }

        // general handling for the rest
        try {
            // retrieve the expected type for the system field
            Class<?> type = SystemFieldReflectionHelper.getExpectedTypeOfSystemField(field);

            // String fields keep the value as given, even when it is blank.
            if (type == String.class) {
                // string based fields are returned immediately
                return value;

            }

            // Blank input for any other type gives null rather than a lookup failure.
            if (StringUtils.isBlank(value)) {
                return null;

            } else if (type == Long.class) {
                return convertValueToLong(value);

            } else if (type == Timestamp.class) {
                return convertValueToTimestamp(value, false);

            } else if (type == ApplicationUser.class) {
                ApplicationUser user = this.userManager.getUserByName(value);
                if (user == null) {
                    throw new ValueLookupException("Cannot find user '" + value + "'.");
                }
                return user;

            } else if (type == User.class) {
                User user = ApplicationUsers.toDirectoryUser(this.userManager.getUserByName(value));
                if (user == null) {
                    throw new ValueLookupException("Cannot find user '" + value + "'.");
                }
                return user;

            } else if (type == Group.class) {
                Group group = userManager.getGroup(value);
                if (group == null) {
                    throw new ValueLookupException("Cannot find group '" + value + "'.");
                }
                return group;

            } else {
                throw new TypeMismatchException("Don't know how to set system field " + field.getName() + ". Cannot convert to " + type.getName());
            }
        } catch (NoSuchMethodException e) {
            // This exception comes from the type lookup when the field cannot be resolved by
            // reflection.
            throw new TypeMismatchException("Don't know how to set system field " + field.getName() + ". No setter found.", e);
        }
    }

    /**
     * Converts the given option into the appropriate option for the given custom field.
     *
     * @param customField custom field for which find appropriate option.
     * @param value value of the option to be stored into target field.
     * @param destinationIssue used to retrieve a field value.
     * @return the converted single option value.
     */
    private Option convertToOption(@Nonnull CustomField customField, @Nullable Object value, @Nonnull Issue destinationIssue) {
        if (value == null) {
            return null;
        }

        // Options are resolved again by their value, so an option of another config maps to this
        // field's config. The first non-null match is taken.
        Option option = (Option) CollectionUtils.find(
                convertStringListToOptions(destinationIssue, customField,
                        Collections.singletonList(value instanceof Option ? ((Option)value).getValue() : value.toString())),
                PredicateUtils.notNullPredicate());

        return option;
    }

    /**
     * Converts the given options into the appropriate option list for the given custom field.
     *
     * @param customField custom field for which find appropriate option.
     * @param values values of the options to be stored into target field.
     * @param destinationIssue used to retrieve a field value.
     * @return a set of {@link Option option values}, can be null even if the input is not null
     */
    private Set<Option> convertToOptionList(@Nonnull CustomField customField, @Nullable Collection<?> values,
            @Nonnull Issue destinationIssue) {
        if (values == null) {
            return null;
        }

        Set<Option> optionSet = new HashSet<>();

        for (Object o : values) {
            Option newOption = convertToOption(customField, o, destinationIssue);
            if (newOption != null) {
                optionSet.add(newOption);
            }
        }

        // Null when nothing resolved, which lets the caller try the next reading.
        return (!optionSet.isEmpty()) ? optionSet : null;
    }

    /**
     * Wraps {@link CustomField#getOptions(String, FieldConfig, JiraContextNode)} to indicate a better API meaning of null args.
     *
     * @param destinationIssue issue used by the {@link CustomField#getRelevantConfig(Issue) } method to
     * determine the applicable {@link Options}.
     * @param customField custom select based field to retrieve root options for
     * @return options related or null
     */
    public static Options getAvailableRootOptions(@Nonnull Issue destinationIssue, @Nonnull CustomField customField) {
        return customField.getOptions(null, customField.getRelevantConfig(destinationIssue), null);
    }

    /**
     * Returns all relevant options found in JIRA that matches by name or id.
     *
     * @param destinationIssue used as the issue context for {@link FieldConfig field config} retrieval
     * @param customField used as the custom field context for the field config retrieval
     * @param nameOrId value to look for as an option name or id
     * @return all matching options, at least an empty set, never null
     */
    public Set<Option> getRelevantOptionsByNameOrId(@Nonnull Issue destinationIssue, @Nonnull CustomField customField,
        @Nullable String nameOrId) {

        Set<Option> optionSet = new HashSet<>();

        if (StringUtils.isBlank(nameOrId)) {
            return optionSet;
        }

        // only multiple settable custom field types are considered, their options belong to a field config
        CustomFieldType<?,?> customFieldType = customField.getCustomFieldType();
        // Only multiple-settable types have options tied to a field config. Other types return an
        // empty set.
        FieldConfig relevantConfig = (customFieldType instanceof MultipleSettableCustomFieldType)
                ? customField.getRelevantConfig(destinationIssue) : null;
        if (relevantConfig == null) {
            return optionSet;
        }

        // look up by name first, then by id
        optionSet.addAll(ObjectUtils.defaultIfNull(optionsManager.findByOptionValue(nameOrId),
                Collections.<Option>emptySet()));

        // Ids are tried only when no name matched. NumberUtils.isNumber also accepts values like
        // "1.5", whose parse failure is caught.
        if (CollectionUtils.isEmpty(optionSet) && NumberUtils.isNumber(nameOrId)) {
            try {
                Long optionId = Long.parseLong(nameOrId);
                Option option = optionsManager.findByOptionId(optionId);
                if (option != null) {
                    optionSet.add(option);
                }
            } catch (NumberFormatException e) {
               // ignore, no option is found by id in this case
            }
        }

        return optionSet.stream()
                .filter((option) -> {
                    FieldConfig fieldConfig = (option != null) ? option.getRelatedCustomField() : null;
                    return (fieldConfig != null && fieldConfig.equals(relevantConfig));
                })
                .collect(Collectors.toSet());
    }

    /**
     * Splits the trimmed delimited values at commas and hash characters, ignoring surrounding white space.
     *
     * @param delimitedValues to be split into token candidates
     * @return the token candidates as a collection of strings, an empty collection for a blank input or null when the input was null
     */
    public Collection<String> splitDelimitedValuesForOptions(@Nullable String delimitedValues) {
        if (StringUtils.isBlank(delimitedValues)) {
            return (delimitedValues != null) ? Collections.emptyList() : null;
        }

        final String trimmedDelimitedValues = delimitedValues.trim();
        // Example: "Red , Blue#Green" gives [Red, Blue, Green]. A leading delimiter gives a
        // leading empty string, and trailing empties are dropped by Pattern.split.
        return Arrays.asList(PATTERN_CASCADE_SELECT_SPLIT_MULTI_VALUE.split(trimmedDelimitedValues));
    }

    /**
     * Resolves the provided option names and ids and returns the matching options or a null value.
     * <p>
     * For cascading selects at most a parent and a child option are considered, for single selects a single option.
     * </p>
     *
     *  @param destinationIssue used to retrieve the destination issue
     *  @param customField to get the type checked
     *  @param optionValues the option values to be resolved
     *  @return the matching options or a null value
     */
    private Collection<Option> convertStringListToOptions(@Nonnull Issue destinationIssue,
            @Nullable CustomField customField, @Nullable List<String> optionValues) {
        CustomFieldType<?, ?> cfType = (customField != null) ? customField.getCustomFieldType() : null;

        // check argument preconditions
        if (CollectionUtils.isEmpty(optionValues)
                || !(cfType instanceof MultipleSettableCustomFieldType)) {
            return null;
        }

        boolean isCascadingSelect = cfType instanceof CascadingSelectCFType;
        boolean isMultiSelect = cfType instanceof MultiSelectCFType;
        boolean isUnknownCustomFieldType = !isCascadingSelect && !isMultiSelect && !(cfType instanceof SelectCFType);
        // Cascading selects keep at most a parent and a child, single selects one option, and
        // multi selects and other multiple-settable types any number of options.
        int maxSize = isCascadingSelect ? 2 : (isMultiSelect || isUnknownCustomFieldType) ? Integer.MAX_VALUE : 1;

        Option currentParentOption; // only relevant for cascade selects, when there is just one value provided
        // The issue's current parent only matters when a cascading select gets a single value. It
        // decides which of several same-named children is picked.
        if (isCascadingSelect) {
            Map<String, Option> currentOptions = SafeTypeCastUtil.safeCastAsMapOfType(String.class, Option.class,
                    destinationIssue.getCustomFieldValue(customField));
            // This reads the parent stored under the null key of the issue's current cascading
            // value. It is null when the issue holds no such map.
            currentParentOption = (currentOptions != null) ? currentOptions.get(null) : null;
        } else {
            currentParentOption = null;
        }

        // The capacity is capped at 10 because maxSize can be Integer.MAX_VALUE.
        LinkedHashSet<Option> result = new LinkedHashSet<>(Math.min(maxSize, 10));

        // apply some sanity checks and restrictions
        final int maxOptionsSize = Math.min(maxSize, optionValues.size());
        // This cuts from the beginning, so surplus leading values are dropped. For a cascading
        // select given "A", "B", "C", only "B" and "C" are tried.
        List<String> truncatedOptionValues = truncateList(maxOptionsSize, true, optionValues);
        if (truncatedOptionValues == null) {
            return null;
        }

        boolean found = false;
        // For unknown types this is set by the first option added. When that option has children,
        // later values are read as its descendants; otherwise they are read as further top-level
        // options.
        MutableBoolean hasTopLevelChildOptions = new MutableBoolean(false); // only relevant for unknown custom field types

        // Iterate over the provided option values to convert them to JIRA option values.
        //
        // For a custom field of unknown type the values are interpreted as a
        // multi-value field, which can eventually contain a tree of options.
        //
        for (int index = 0; index < maxOptionsSize; index++) {
            String optionValue = truncatedOptionValues.get(index);
            if (StringUtils.isBlank(optionValue)) {
                continue;
            }

            // A name may match several options in the relevant config, e.g. the same child name
            // under two parents, so each value can yield several candidates.
            Set<Option> options = getRelevantOptionsByNameOrId(destinationIssue, customField, optionValue);
            Iterator<Option> optionIter = options.iterator();
            Option lastValidOption = null;

            while (optionIter.hasNext()) {
                Option option = optionIter.next();
                // Several branches below defer their choice until the last candidate of the
                // current value.
                boolean hasNextOption = optionIter.hasNext();

                if (option == null) {
                    continue;
                }

                if (isCascadingSelect) {
                    // Earlier values only serve as the parent name checked further down, so their
                    // candidates are skipped here.
                    if (index != maxOptionsSize - 1) {
                        // only the last element is relevant for cascade selects
                        continue;
                    }

                    Option parentOption = option.getParentOption();

                    // A single value may name a child or a root. Preference order: a child under
                    // the issue's current parent, then a remembered child, then a root option.
                    if (maxOptionsSize == 1) {
                        if (parentOption != null) {
                            // Child option, prefer the one below the current parent option,
                            // otherwise remember it for the next option iteration
                            boolean currentParentMatch = currentParentOption != null && currentParentOption.equals(parentOption);
                            // The issue has a different current parent, so the search goes on for
                            // a child below it.
                            if (hasNextOption && currentParentOption != null && !currentParentMatch) {
                                continue;
                            } else if (hasNextOption && !currentParentMatch) {
                                lastValidOption = option;
                                continue;
                            }

                            // This point is reached for the last candidate, or for a child whose
                            // parent is the issue's current parent.
                            result.add(option);
                            found = true;

                        } else {
                            // Parent option, a previously remembered child option is preferred
                            if (hasNextOption) {
                                if (lastValidOption != null && lastValidOption.getParentOption() != null) {
                                    continue;
                                } else {
                                    lastValidOption = option;
                                    continue;
                                }
                            } else if (lastValidOption != null && lastValidOption.getParentOption() != null) {
                                result.add(lastValidOption);
                                found = true;
                            } else {
                                result.add(option);
                                found = true;
                            }
                        }
                    } else {
                        // With two values, only a child whose parent has exactly the name of the
                        // first value is accepted.
                        if (parentOption != null && Objects.equals(truncatedOptionValues.get(0), parentOption.getValue())) {
                            result.add(option);
                            found = true;
                        } else {
                            continue;
                        }
                    }

                // endIf: isCascadingSelect
                } else if (!isUnknownCustomFieldType) {
                    result.add(option);
                    // A single select stops at its first candidate. A multi select adds every
                    // candidate of every value and only stops after the last candidate of the last
                    // value.
                    if (isMultiSelect && (hasNextOption || index + 1 != maxOptionsSize)) {
                        continue;
                    }
                    found = true;

                // endIf: ! isSelect
                } else {
                    Option parentOption = option.getParentOption();

                    // A child is kept only when the option added just before is its parent. Values
                    // Root, Child, Grandchild therefore build a path.
                    if (parentOption != null) {
                        // select a parent, if no parent is choosable, the next entries will fail
                        if ((!hasTopLevelChildOptions.isFalse()) && !result.isEmpty()
                                && parentOption.equals(CollectionUtils.get(result, result.size() - 1))) {
                            // use appended parents when possible, default case when starting with a parent
                        } else if (!hasNextOption) {
                            // When the last candidate cannot be placed, the whole conversion ends
                            // with what has been collected so far.
                            found = true;
                            break;
                        } else {
                            continue;
                        } // End if: parent can not be appended
                    } else if (hasTopLevelChildOptions.isTrue()) {
                        // do not select a parent when the first selected parent has child options
                        if (!hasNextOption) {
                            found = true;
                            break;
                        } else {
                            continue;
                        }
                    }

                    // first selected parent option decides whatever strings will be interpreted as parents or as children
                    if ((parentOption == null && hasTopLevelChildOptions.isFalse()) // default case when just options without parents are given
                            || (parentOption != null && hasTopLevelChildOptions.isTrue())) {  // append a child to a given parent when possible
                        // Only the first added option decides the mode for all later values.
                        if (result.isEmpty()) {
                            hasTopLevelChildOptions.setValue(CollectionUtils.isNotEmpty(option.getChildOptions()));
                        }
                        result.add(option);
                    } else {
                        continue;
                    }
                }

                // One accepted candidate per value is enough, so the remaining candidates of this
                // value are not checked.
                break;
            }

            if (found) {
                break;
            }
        } // endFor: index

        // An empty result becomes null, so callers can try another reading of the same input.
        return ((!result.isEmpty()) ? result : null);
    }

    /**
     * Searches for all relevant options that match a name or string id.
     *
     * @param destinationIssue used as the issue context for {@link FieldConfig field config} retrieval
     * @param customField used as the custom field context for the field config retrieval
     * @param values the values to convert, can be null
     * @param uniqueItems indicates whether an item is added to the result only when it does not exist in the resulting option list
     * @return converted destination options list, at least an empty list, never null
     */
    public List<Option> convertValuesToOptions(@Nonnull Issue destinationIssue, @Nonnull CustomField customField, @Nullable Collection<?> values,
            boolean uniqueItems) {

        List<Option> result = new ArrayList<>((values != null) ? values.size() : 0);

        if (!CollectionUtils.isEmpty(values)) {
            List<String> intermediateOptionNames = new ArrayList<>(values.size());
            List<Option> seenOptions = new ArrayList<>();

            for (Object value : values) {
                if (value == null) {
                    continue;
                }

                if (value instanceof Collection) {
                    // recursion for nested collections
                    result.addAll(convertValuesToOptions(destinationIssue, customField, (Collection<?>)value, uniqueItems));

                } else if (value instanceof Option) {
                    Option option = (Option)value;
                    Option parentOption = null;

                    // An option whose parent cannot be read is treated as having none.
                    try {
                        parentOption = option.getParentOption();
                    } catch (Exception e) {
                        // invalid option values do not pose a problem when defensive programming is applied
                    }

                    Option lastSeenOption = (!seenOptions.isEmpty()) ? seenOptions.get(seenOptions.size() -1) : null;
                    // Consecutive repeats of the same option are skipped.
                    if (! option.equals(lastSeenOption)) {
                        // check whether the parent also has been seen again
                        intermediateOptionNames.addAll(
                                (parentOption != null && !parentOption.equals(lastSeenOption))
                                ? Arrays.asList(parentOption.getValue(), option.getValue())
                                : Collections.singletonList(option.getValue())
                                );
                        seenOptions.add(option);
                    }

                } else {
                    String converted = converterString.convert(value);
                    if (StringUtils.isNotBlank(converted)) {
                        intermediateOptionNames.add(converted);
                    }
                }

            }

            // now assign source options from names
            if (!CollectionUtils.isEmpty(intermediateOptionNames)) {
                // All names are resolved in one pass, so a cascading select uses only the last two
                // and a single select one.
                Collection<Option> convertedOptions = convertStringListToOptions(destinationIssue, customField, intermediateOptionNames);
                if (CollectionUtils.isNotEmpty(convertedOptions)) {
                    for (Option convertedOption : convertedOptions) {
                        if (convertedOption != null
                                && (!uniqueItems || !result.contains(convertedOption))) {
                            // Add unique items if configured.
                            result.add(convertedOption);
                        }
                    }
                }
            }

        }

        return result;
    }

    // END main logic methods

    // BEGIN parse methods

    /**
     * Helper method to convert generalized project values into a concrete project object.
     *
     * @param value possible types are project object, project id, project key or project name values.
     * @return from name or id resolved project object
     */
    public Project convertValueToProject(@Nullable Object value) {
        if (value == null || value instanceof Project) {
            return (Project)value;

        } else {
            Object val = value;
            if (value instanceof GenericValue) {
                // A GenericValue is reduced to its "id" entry.
                val = ((GenericValue)value).get("id");
            }

            Project prj;
            if (val instanceof Long) {
                prj = this.projectManager.getProjectObj((Long)val);
                if (prj != null) {
                    return prj;
                }

            } else {
                String s = this.convertToString(val);
                if (s != null) {
                    try {
                        // A numeric string that matches no project id throws without trying key or
                        // name.
                        Long id = Long.parseLong(s);
                        prj = this.projectManager.getProjectObj(id);
                        if (prj != null) {
                            return prj;
                        }

                    } catch (NumberFormatException e) {
                        // Non-numeric text is tried as a key, then as a name.
                        prj = this.projectManager.getProjectObjByKey(s);
                        if (prj == null) {
                            prj = this.projectManager.getProjectObjByName(s);
                        }
                        if (prj != null) {
                            return prj;
                        }
                    }
                }
            }

            throw new IllegalArgumentException("Wrong project value '" + value + "'.");
        }
    }

    /**
     * Helper method to convert generalized component values into concrete target project component values.
     *
     * @param project the destination project to find or create component candidates within.
     * @param value Possible types are component object or component name values.
     * @param createTargetValue when true, components which do not exist in the project are created
     * @return possible created component value instances represented as a collection.
     */
    public Collection<ProjectComponent> convertToTargetProjectComponent(@Nonnull Project project, @Nullable Object value, boolean createTargetValue) {
        Long projectId = project.getId();
        Collection<?> values;

        if (value == null) {
            values = Collections.emptyList();

        } else if (value instanceof Collection) {
            values = (Collection<?>)value;

        } else {
            values = Collections.singleton(value);
        }

        // A hash set merges duplicates and does not keep the input order.
        Set<ProjectComponent> targetProjectComponents = new HashSet<>();

        for (Object val : values) {
            ProjectComponent projectComponent;

            if (val instanceof ProjectComponent) {
                ProjectComponent sourceComponent = (ProjectComponent)val;

                // Components already in the target project are kept as they are.
                if (sourceComponent.getProjectId().equals(projectId)) {
                    projectComponent = sourceComponent;

                } else {
                    // Components of another project are matched by name in the target project. If
                    // allowed, they are created there with the source description, lead and
                    // assignee type.
                    projectComponent = this.projectComponentManager.findByComponentName(projectId, sourceComponent.getName());
                    if (projectComponent == null && createTargetValue) {
                        projectComponent = this.projectComponentManager.create(sourceComponent.getName(), sourceComponent.getDescription(),
                                sourceComponent.getLead(), sourceComponent.getAssigneeType(), projectId);
                    }
                }

            } else {
                String componentName = this.convertToString(val);
                if (!StringUtils.isBlank(componentName)) {
                    projectComponent = this.projectComponentManager.findByComponentName(projectId, componentName);
                    if (projectComponent == null && createTargetValue) {
                        // Plain names are created without description or lead and with assignee
                        // type 0.
                        projectComponent = this.projectComponentManager.create(componentName, null, null, 0L, projectId);
                    }
                } else {
                    // Blank names are skipped instead of failing.
                    continue;
                }
            }

            if (projectComponent != null) {
                targetProjectComponents.add(projectComponent);
            } else {
                // Any value that cannot be resolved ends the whole conversion.
                throw new IllegalArgumentException("Wrong component value '" + val + "'.");
            }
        } // endFor: values

        return targetProjectComponents;
    }

    public Collection<ProjectComponent> convertValueToComponents(@Nonnull Issue destinationIssue,
            @Nullable Object value, boolean createTargetValue) {
        Project project = destinationIssue.getProjectObject();
        // A missing project or null value gives an empty set, never null.
        if ((project != null) && (value != null)) {
            return convertToTargetProjectComponent(project, value, createTargetValue);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Helper method to convert generalized version values into a concrete target related version object value
     * assuming that the input should be copied into a specific issue.
     *
     * @param destinationIssue used to retrieve the destination issue.
     * @param value possible types are version object or values as string.
     * @param createTargetValue when this is set to false, versions which do not exist are not created and an exception is thrown instead.
     * @return possible created version value instances represented as a collection.
     */
    public Collection<Version> convertValueToVersions(@Nonnull Issue destinationIssue, @Nullable Object value, boolean createTargetValue) {
        Project project = Validate.notNull(destinationIssue.getProjectObject(),
                STR_FMT_NOT_NULL, "issue.projectObject");
        return convertValueToVersions(project, value, createTargetValue);
    }

    /**
     * Helper method to convert generalized version values into a concrete target related version object value
     * assuming that the input should be copied into a specific project.
     *
     * @param project the destination project to find or create version candidates within.
     * @param value possible types are version object or values as string.
     * @param createTargetValue when this is set to false, versions which do not exist are not created and an exception is thrown instead.
     * @return possible created version value instances represented as a collection.
     */
    @SuppressWarnings("unchecked")
    public Collection<Version> convertValueToVersions(@Nonnull Project project, @Nullable Object value, boolean createTargetValue) {
        if (value == null) {
            // Null stays null here, while an empty collection gives an empty list.
            return null;

        } else if (value instanceof Version) {
            return swapVersions(project, Collections.singletonList((Version)value), createTargetValue);

        } else if (value instanceof Collection) {
            Collection<?> unknownColl = (Collection<?>)value;

            if (unknownColl.isEmpty()) {
                return Collections.emptyList();
            } else if (unknownColl.iterator().next() instanceof Version) {
                // by type
                return swapVersions(project, (Collection<Version>)value, createTargetValue);

            } else {
                // by unknown content
                Set<Version> result = new LinkedHashSet<>();
                for (Object unknown : unknownColl) {
                    result.addAll(convertValueToVersions(project, unknown, createTargetValue));
                }
                return Collections.unmodifiableCollection(result);
            }

        } else {
            String versionName = convertToString(value);
            // The string form is looked up as a version name within the project.
            Version v = this.versionManager.getVersion(project.getId(), versionName);

            if (v != null) {
                return Collections.singletonList(v);

            } else if (createTargetValue) {
                try {
                    Version newVersion = this.versionManager.createVersion(versionName, null, null, null, project.getId(), null, false);
                    return Collections.singletonList(newVersion);
                } catch (CreateException e) {
                    throw new IllegalArgumentException("Cannot create version " + versionName + " in project " + project.getName());
                }
            }

            throw new IllegalArgumentException("Wrong version value '" + value + "'.");
        }
    }

    /**
     * Returns a list of swapped items, naturally in the order of the given {@code value}.
     *
     * @param project of the resulting versions
     * @param value a nullable list of versions
     * @param createTargetValue If the version could not be found, create a new one,
     * otherwise an exception is thrown for versions which are not found.
     * @return the swapped versions
     */
    private static Collection<Version> swapVersions(@Nonnull Project project,
            @Nullable Collection<Version> value, boolean createTargetValue) {
        // The converter works for the given project. Any version it cannot swap or create ends in
        // IllegalArgumentException.
        ProjectSpecificsConverter projectSpecificsConverter = new ProjectSpecificsConverter(project);

        ProjectSpecificsConverter.ConversionResult<Version> swapVersionResult;
        if (createTargetValue) {
            swapVersionResult = projectSpecificsConverter.swapOrCreateVersions(value);
        } else {
            swapVersionResult = projectSpecificsConverter.swapVersions(value);
        }

        if (swapVersionResult.hasNotFoundObjects()) {
            throw new IllegalArgumentException(swapVersionResult.getErrMsg());
        }

        return swapVersionResult.getSwappedObjects();
    }

    /**
     * Helper method to convert generalized priority values into a concrete priority object value.
     *
     * @param value possible types are priority object, priority id or priority name values.
     * @return from name or id resolved priority object.
     */
    public Priority convertValueToPriority(@Nullable Object value) {
        if (value == null) {
            return null;

        } else if (value instanceof Priority) {
            return (Priority)value;

        } else {
            // First try to redeem the simple way.
            String priorityAsString = value.toString();
            // The string is tried as a priority id first.
            Priority priority = this.priorityManager.getPriority(priorityAsString);

            if (priority == null) {
                // Second try to process a simple priority name.
                for (Priority searchPriority : this.priorityManager.getPriorities()) {
                    // The name comparison is exact, case included.
                    if (priorityAsString.equals(searchPriority.getName())) {
                        priority = searchPriority;
                        break;
                    }
                }
            }

            // If the system's locale is not suited for finding the priority use the default locale
            if (priority == null) {
                // Third try if the translation is part of the default locale.
                String defaultLocale = this.applicationProperties.getDefaultLocale().toString();

                // The last try compares against the names translated into the default locale.
                for (Priority searchPriority : this.priorityManager.getPriorities()) {
                    if (priorityAsString.equals(searchPriority.getNameTranslation(defaultLocale))) {
                        priority = searchPriority;
                        break;
                    }
                }
            }

            return priority;
        }
    }

    /**
     * Helper method to convert generalized group name values to concrete group object value.
     *
     * @param value Group, Collection or any type for which the result of toString() returns the group name.
     * @return from name resolved group object.
     */
    public Group convertValueToGroup(@Nullable Object value) {
        if ((value == null) || (value instanceof Group)) {
            return (Group) value;

        } else if (value instanceof Collection) {
            // Only the first element is used, and an empty collection gives null.
            return this.convertValueToGroup(firstValue((Collection<?>)value));

        } else {
            Group group = this.getGroupByName(this.convertToString(value));
            if (group != null) {
                return group;
            }

            // Blank names also end here, because getGroupByName returns null for them.
            throw new IllegalArgumentException("Group '" + value + "' not found.");
        }
    }

    /**
     * Helper method to convert generalized group names into concrete group objects.
     *
     * @param value possible types are group objects, collections or comma separated group names.
     * @return from name resolved group objects.
     */
    public List<Group> convertValueToMultipleGroups(@Nullable Object value) {
        List<Group> groupList;

        if (value == null) {
            return null;

        } else if (value instanceof Group) {
            groupList = new ArrayList<>(1);
            groupList.add((Group) value);

        } else if (value instanceof Collection) {
            groupList = new ArrayList<>(((Collection<?>)value).size());

            for (Object o : (Collection<?>)value) {
                Group converted = this.convertValueToGroup(o);
                // Duplicate groups are skipped while the input order is kept.
                if (converted != null && !groupList.contains(converted)) {
                    groupList.add(converted);
                }
            }

        } else {
            final Function<String, Group> stringToGroupConverter = (s) -> {
                if (StringUtils.isBlank(s)) {
                    return null;
                } else {
                    return this.convertValueToGroup(s);
                }
            };
            groupList = convertAsDelimitedStringToTypedList(value, ",", stringToGroupConverter);
        }

        return groupList;
    }

    /**
     * Helper method to process a delimited string using the provided converter function.
     *
     * @param <T> the target type of the function
     * @param value source value
     * @param delimiter used as a delimiter of each string that will be converted to a selected value
     * @param converter used to convert the string to a selected value
     * @return A list of selected values
     */
    protected <T> List<T> convertAsDelimitedStringToTypedList(@Nullable Object value, @Nonnull String delimiter,
            @Nonnull Function<String, T> converter) {
        List<T> result;
        String stringValue = convertToString(value);

        if (StringUtils.isBlank(stringValue)) {
            result = new ArrayList<>();
            return result;
        }

        Collection<String> tokens = tokenizeDelimitedString(stringValue.trim(), delimiter);
        result = new ArrayList<>(tokens.size());

        // special handling for token content result handling
        boolean tryTokens = (tokens.size() > 1);
        if (tryTokens) {
            for (String token : tokens) {
                try {
                    T converted = converter.apply(token);
                    if (converted != null) {
                        result.add(converted);
                    }
                } catch (Exception ex) {
                    // NOTE: on purpose not rethrowing the exception

                    LOGGER.warn(LOG_FMT_CONVERT_TOKEN_FAILED, token, stringValue);
                    // A failing token discards all partial results. For "a,b", if group "a" is
                    // unknown, the list is cleared and "a,b" is looked up as one name.
                    result.clear();

                    tryTokens = false;
                    break;
                }
            }

            // Reached only when every token converted without an exception. Tokens that convert to
            // null are dropped.
            if (tryTokens) {
                return result;
            }
        }

        // try again for the whole string
        T converted = converter.apply(stringValue);
        if (converted != null) {
            result.add(converted);
        }

        return result;
    }

    /**
     * Helper method to convert generalized user name/user key/... values into a concrete user object value.
     *
     * @param value Null, user object, Collection or any type for which the result of toString() returns the user name.
     * @return from name resolved user object or null if null or an empty string was provided.
     */
    public ApplicationUser convertValueToUser(@Nullable Object value) {
        // Only null and the exact empty string give null. Whitespace-only input fails the lookup
        // and throws.
        if ((value == null) || ("".equals(value))) {
            return null;

        } else if (value instanceof ApplicationUser) {
            return (ApplicationUser)value;

        } else if (value instanceof Collection) {
            // Only the first element of a collection is used, and an empty collection gives null.
            return convertValueToUser(firstValue((Collection<?>)value));

        } else {
            ApplicationUser user;
            user = this.getApplicationUser(convertToString(value));
            if (user != null) {
                return user;
            }
            throw new IllegalArgumentException("User '" + value + "' not found.");
        }
    }

    /**
     * Helper method to convert generalized user names into concrete user objects.
     *
     * @param value split up by comma (',') into single values.
     * @return user objects with corresponding users for converted or null
     */
    public List<ApplicationUser> convertValueToMultipleUsers(@Nullable Object value) {
        List<ApplicationUser> userList;

        if (value == null) {
            userList = null;

        } else if (value instanceof Collection) {
            userList = new ArrayList<>(((Collection<?>)value).size());
            for (Object o : (Collection<?>)value) {
                // Null or empty elements add null entries, while unknown users throw
                // IllegalArgumentException.
                userList.add(this.convertValueToUser(o));
            }

        } else if (value instanceof ApplicationUser) {
            userList = new ArrayList<>(1);
            userList.add((ApplicationUser) value);

        } else {
            final Function<String, ApplicationUser> stringToUserConverter = (s) -> {
                if (StringUtils.isBlank(s)) {
                    return null;
                } else {
                    String username;
                    // Text from the first "(" on is dropped, so "name (Display)" resolves "name".
                    // A leading "(" is not cut because the index must be greater than 0.
                    if (s.indexOf('(') > 0) {
                        int pos = s.indexOf('(');
                        username = s.substring(0, pos).trim();
                    } else {
                        username = s.trim();
                    }
                    return convertValueToUser(username);
                }
            };
            userList = convertAsDelimitedStringToTypedList(value, ",", stringToUserConverter);
        }

        return userList;
    }

    /**
     * Parses a calendar instance from a String value.
     *
     * @param value string representation of a date/time value
     * @return parsed or null for blank values
     */
    private Calendar convertStringToCalendar(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        Calendar calendar;
        // Values of this shape are parsed in the JVM default zone.
        if (PATTERN_JDBC_TIMESTAMP.matcher(value).matches()) {
            DateTimeFormatter formatter = new DateTimeFormatterBuilder()
                    .appendPattern("yyyy-M[M]-d[d] HH:mm:ss")
                    .appendFraction(ChronoField.MICRO_OF_SECOND, 0, 9, true)
                    .toFormatter()
                    .withZone(ZoneId.systemDefault());

            try {
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(value.trim(), formatter);
                Date date = Date.from(zonedDateTime.toInstant());

                calendar = Calendar.getInstance();
                calendar.setTime(date);
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                        MessageFormat.format(MSG_FMT_COULD_NOT_PARSE_AS, value, "ZonedDateTime"), ex);
            }
        } else {
            // Any other shape uses the date-time picker format configured in the application
            // properties.
            String format = applicationProperties.getDefaultBackedString(
                    "jira.date.time.picker.java.format");

            // A blank configured format falls back to the SimpleDateFormat default pattern. A new
            // instance is built per call because SimpleDateFormat is not thread-safe.
            DateFormat dateFormat = StringUtils.isNotBlank(format)
                    ? new SimpleDateFormat(format) : new SimpleDateFormat();

            try {
                // DateFormat.parse can succeed on a leading part of the text and ignore the rest.
                Date date = dateFormat.parse(value.trim());
                calendar = Calendar.getInstance();
                calendar.setTime(date);
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                        MessageFormat.format(MSG_FMT_COULD_NOT_PARSE_AS, value, "Date"), ex);
            }
        }

        return calendar;
    }

    /**
     * Parses the value of the given object and returns a corresponding timestamp.
     *
     * @param value a calendar date/time, date, number or string representation of a date/time value
     * @param dateOnly true if the time part of such a timestamp should be 00:00
     * @return converted timestamp or null for null values
     */
    public Timestamp convertValueToTimestamp(@Nullable Object value, boolean dateOnly) {
        if (value == null) {
            return null;
        }

        Calendar calendarValue;

        if (value instanceof Calendar) {
            // The calendar is cloned so the field resets below do not change the caller's
            // calendar.
            calendarValue = (Calendar)((Calendar)value).clone();

        } else if (value instanceof Date) {
            calendarValue = Calendar.getInstance();
            calendarValue.setTime((Date)value);

        } else if (value instanceof Number) {
            calendarValue = Calendar.getInstance();
            // Numbers are taken as epoch milliseconds.
            calendarValue.setTime(new Date(((Number)value).longValue()));

        } else {
            String strValue = convertToString(value);
            calendarValue = convertStringToCalendar(strValue);
        }

        if (calendarValue == null) {
            return null;
        }

        // Hours, minutes and seconds are zeroed in the calendar's own zone, which is the default
        // zone for input that is not a Calendar.
        if (dateOnly) {
            calendarValue.set(Calendar.HOUR_OF_DAY, 0);
            calendarValue.set(Calendar.MINUTE, 0);
            calendarValue.set(Calendar.SECOND, 0);
        }

        // always remove millis
        calendarValue.set(Calendar.MILLISECOND, 0);

        return new Timestamp(calendarValue.getTimeInMillis());
    }

    /**
     * Converts the given value into a string suitable for the given field.
     *
     * @param value any object, collections are joined by comma
     * @param field the field the value belongs to
     * @return the string representation or null when the value is null
     */
    @SuppressWarnings("rawtypes")
    public String convertToString(@Nullable Object value, @Nonnull Field field) {
        if (value == null) {
            return null;
        }

        // Elements are joined with ", ", each converted by the same field rules, keeping order and
        // duplicates.
        if (value instanceof Collection) {
            StringBuilder strBuf = new StringBuilder();
            boolean appended = false;
            for (Object aValue : (Collection<?>) value) {
                if (appended) {
                    strBuf.append(STRING_FIELD_CONVERT_MULTI_VALUE_DELIMITER);
                }
                strBuf.append(convertToString(aValue, field));
                appended = true;
            }
            return strBuf.toString();
        }

        if (fieldManager.isCustomField(field)) {
            // Options give their raw value before the type's own rendering is tried.
            if (value instanceof Option) {
                return ((Option) value).getValue();
            }
            try {
                return ((CustomFieldType) ((CustomField) field).getCustomFieldType()).getStringFromSingularObject(value);
            } catch (Exception e) {
                // When the type refuses the value, toString is used.
                return value.toString();
            }
        }

        if (value instanceof String) {
            return (String) value;
        }

        switch (field.getId()) {
            case "labels":
                // Values of the labels field must be Label instances here; anything else raises
                // ClassCastException.
                return ((Label) value).getLabel();
            default:
                if (value instanceof GenericEntity) {
                    // prefer the name, then the id
                    String s = (String) ((GenericEntity) value).get("name");
                    if (StringUtils.isEmpty(s)) {
                        s = (String) ((GenericEntity) value).get("id");
                        if (StringUtils.isEmpty(s)) {
                            s = value.toString();
                        }
                    }
                    return s;
                }

                // try a name or id property by reflection
                try {
                    // A getName that is missing, fails or returns null falls through to getId,
                    // then to ConverterString.
                    Method getName = value.getClass().getMethod("getName");
                    return getName.invoke(value).toString();
                } catch (Exception e) {
                    try {
                        Method getId = value.getClass().getMethod("getId");
                        return getId.invoke(value).toString();
                    } catch (Exception e1) {
                        return converterString.convert(value);
                    }
                }
        }
    }

    /**
     * Converts the given value into a string, collections are joined by comma.
     *
     * @param value any object including instances of a string object, Collection and custom object which either has some name or an id property.
     * @return the converted string, null for an empty collection.
     */
    public String convertToString(@Nullable Object value) {
        return convertToString(value, ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    /**
     * Converts the given value into a string, collections are joined by comma.
     *
     * @param value any object including instances of a string object, Collection and custom object which either has some name or an id property.
     * @param options used to force certain conditions when converting a string
     * @return the converted string, null for an empty collection.
     */
    public String convertToString(@Nullable Object value, @Nullable ConverterString.ConverterStringOptions options) {
        if (value instanceof Collection) {
            Set<String> resultList = convertToStringSet((Collection<?>)value, options);
            // Duplicates are dropped in first-seen order, so ["a", "b", "a"] gives "a,b". Unlike
            // the field variant the separator has no blank, and an empty result gives null.
            return (!resultList.isEmpty()) ? StringUtils.join(resultList, ",") : null;
        }

        return converterString.convert(value, options);
    }

    /**
     * Same as {@link #convertToString(java.lang.Object) } except the resulting collection is instantiated as an {@link java.util.ArrayList list of strings},
     * duplicates are allowed.
     *
     * @param values nullable collection of items
     * @return null when the provided list is null or a list of converted values
     */
    public List<String> convertToStringList(@Nullable Collection<?> values) {
        return convertToStringList(values, ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    /**
     * Same as {@link #convertToString(java.lang.Object) } except the resulting collection is instantiated as an {@link java.util.ArrayList list of strings},
     * duplicates are allowed.
     *
     * @param values nullable collection of items
     * @param options used to force certain conditions when converting a string
     * @return null when the provided list is null or a list of converted values
     */
    public List<String> convertToStringList(@Nullable Collection<?> values, @Nullable ConverterString.ConverterStringOptions options) {
        if (values == null) {
            return null;
        }

        List<String> resultList = new ArrayList<>();
        String stringValue;

        for (Object value : values) {
            if (value != null) {
                stringValue = convertToString(value, options);
                if (stringValue != null) {
                    resultList.add(stringValue);
                }
            }
        }

        return resultList;
    }

    /**
     * Same as {@link #convertToString(java.lang.Object) } except the resulting collection is instantiated as a {@link java.util.LinkedHashSet linked hash set} of strings,
     * duplicates are ignored while maintaining the order of the given collection.
     *
     * @param values nullable collection of items
     * @return null when the provided list is null or a set of converted values
     */
    public Set<String> convertToStringSet(@Nullable Collection<?> values) {
        return convertToStringSet(values, ConverterString.DEFAULT_CONVERTER_STRING_OPTIONS);
    }

    /**
     * Same as {@link #convertToString(java.lang.Object) } except the resulting collection is instantiated as a {@link java.util.LinkedHashSet linked hash set} of strings,
     * duplicates are ignored while maintaining the order of the given collection.
     *
     * @param values nullable collection of items
     * @param options used to force certain conditions when converting a string
     * @return null when the provided list is null or a set of converted values
     */
    public Set<String> convertToStringSet(@Nullable Collection<?> values, @Nullable ConverterString.ConverterStringOptions options) {
        if (values == null) {
            return null;
        }

        Set<String> resultSet = new LinkedHashSet<>();
        String stringValue;

        for (Object value : values) {
            if (value != null) {
                stringValue = convertToString(value, options);
                if (stringValue != null) {
                    resultSet.add(stringValue);
                }
            }
        }

        return resultSet;
    }

    /**
     * Returns the sum of the given numbers as a double or null when the collection does not contain any {@link Number}
     * object.
     *
     * @param values nullable list of Number objects
     * @return the total sum or null if there are no numbers
     */
    @SuppressWarnings("unchecked")
    private static Double getNumberValuesAsDoubleSum(@Nullable Collection<Number> values) {
        // A new holder is created per call because it is mutated in place. Example: [2, null, 3.5]
        // gives 5.5.
        return ((Collection<Number>)ObjectUtils.defaultIfNull(values, Collections.emptyList()))
                .stream()
                .reduce(new MutableObject<>(null), NUMBER_TO_DOUBLE_ACCUMULATOR, MUTABLE_DOUBLE_COMBINER)
                .getValue();
    }

    /**
     * Returns the sum of the given numbers as a long or null when the collection does not contain any {@link Number}
     * object.
     *
     * @param values nullable list of Number objects
     * @return the total sum or null if there are no numbers
     */
    @SuppressWarnings("unchecked")
    private static Long getNumberValuesAsLongSum(@Nullable Collection<Number> values) {
        // Each number is truncated before adding, so [2, 3.9] gives 5.
        return ((Collection<Number>)ObjectUtils.defaultIfNull(values, Collections.emptyList()))
                .stream()
                .reduce(new MutableObject<>(null), NUMBER_TO_LONG_ACCUMULATOR, MUTABLE_LONG_COMBINER)
                .getValue();
    }

    /**
     * Helper method to convert an arbitrary object value into a safe Long object instance.
     *
     * @param value any type of typical Object serialized as a String
     * @return Long representation of the provided numeric value or its string type
     * @throws TypeMismatchException when the given value can not be converted into a long
     */
    @SuppressWarnings("unchecked")
    public Long convertValueToLong(@Nullable Object value) throws TypeMismatchException {
        // First trying to accumulate the value of all accepted number types
        if (value instanceof Collection
                && SafeTypeCastUtil.isCastableAsCollectionOfType(Number.class, (Collection<?>)value)) {
            // A collection of numbers is summed rather than rejected.
            return getNumberValuesAsLongSum((Collection<Number>)value);
        } else {
            return convertNumberWithFallbackString(value, Long.class, Number::longValue, Long::parseLong);
        }
    }

    /**
     * Helper method to convert an arbitrary object value into a safe Double object instance.
     *
     * @param value any type of typical Object serialized as a String
     * @return Double representation of the provided numeric value or its string type
     * @throws TypeMismatchException when the given value can not be converted into a double
     */
    @SuppressWarnings("unchecked")
    public Double convertValueToDouble(@Nullable Object value) throws TypeMismatchException {
        // First trying to accumulate the value of all accepted number types
        if (value instanceof Collection
                && SafeTypeCastUtil.isCastableAsCollectionOfType(Number.class, (Collection<?>)value)) {
            return getNumberValuesAsDoubleSum((Collection<Number>)value);
        } else {
            return convertNumberWithFallbackString(value, Double.class, Number::doubleValue, Double::parseDouble);
        }
    }

    /**
     * Helper method to convert any object value into a safe Number object instance.
     *
     * @param <T> the type of the expected number
     * @param value to convert into an expected number
     * @param clazz the expected class type of the number to be returned, when the value already matches, returns the value immediately
     * @param numberFunction used to convert an existing number into a different class type
     * @param stringFunction used to convert string values into a different type
     * @return Number value or null in case the value was blank
     * @throws TypeMismatchException when unable to convert or parse the value into a number
     */
    @SuppressWarnings("unchecked")
    private <T extends Number> T convertNumberWithFallbackString(@Nullable Object value, @Nonnull Class<T> clazz,
            @Nonnull Function<Number, T> numberFunction, @Nonnull Function<String, T> stringFunction)
            throws TypeMismatchException {

        // Null and values already of the target class are returned unchanged.
        if (value != null && !clazz.isInstance(value)) {
            if (value instanceof Number) {
                // Other numbers are narrowed by the given function, so 2.9 becomes the Long 2.
                return numberFunction.apply((Number)value);
            } else {
                String s = convertToString(value);

                // Blank string forms give null instead of a parse error.
                if (StringUtils.isBlank(s)) {
                    return null;
                }
                try {
                    // Any parse failure, such as "2.0" for Long.parseLong, becomes a
                    // TypeMismatchException.
                    return stringFunction.apply(s);
                } catch (Throwable e) {
                    throw new TypeMismatchException("Cannot convert '" + value + "' to a " + clazz.getName() + '.', e);
                }
            }
        } else {
            return (T)value;
        }
    }

    private IssueSecurityLevel findSecurityLevel(@Nullable String value) throws ValueLookupException {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        try {
            // Try to find by id
            long levelId = Long.parseLong(value);
            IssueSecurityLevel issueSecurityLevel = this.issueSecurityLevelManager.getSecurityLevel(levelId);
            if (issueSecurityLevel != null) {
                return issueSecurityLevel;
            }
        } catch (Exception e) {
            // blind catch, because we try again
        }

        // Try to find by name
        for (IssueSecurityLevel issueSecurityLevel : this.issueSecurityLevelManager.getAllIssueSecurityLevels()) {
            if (issueSecurityLevel.getName().equals(value)) {
                return issueSecurityLevel;
            }
        }

        throw new ValueLookupException("Cannot find issue security level '" + value + "'.");
    }

    private Project findProject(@Nullable String value) throws ValueLookupException {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        // Projects are looked up by key ignoring case, then by name, then by numeric id.
        Project project = projectManager.getProjectObjByKeyIgnoreCase(value);

        if (project == null) {
            project = projectManager.getProjectObjByName(value);
            if (project == null) {
                // It might be that the value is an id -> parse it as an id
                try {
                    Long projectId = Long.parseLong(value);
                    project = projectManager.getProjectObj(projectId);
                    if (project == null) {
                        throw new ValueLookupException("Cannot find project '" + value + "'.");
                    }
                } catch (NumberFormatException e) {
                    throw new ValueLookupException("Cannot find project '" + value + "'.");
                }
            }
        }

        return project;
    }

    private Group getGroupByName(@Nullable String groupName) {
        if (StringUtils.isBlank(groupName)) {
            return null;
        } else {
            return this.userManager.getGroup(groupName);
        }
    }

    private ApplicationUser getApplicationUser(@Nullable String userNameOrKey) {
        if (StringUtils.isBlank(userNameOrKey)) {
            return null;
        }

        // Users are looked up by name first, then by key.
        ApplicationUser user = this.userManager.getUserByName(userNameOrKey);
        return (user != null) ? user : this.userManager.getUserByKey(userNameOrKey);
    }

    /**
     * Splits a string into a list of string tokens.
     *
     * @param value the source value string, can be null
     * @param delimiter the delimiter for each token
     * @return list of resulting string tokens, never returns null
     */
    protected Collection<String> tokenizeDelimitedString(@Nullable String value, @Nonnull String delimiter) {
        List<String> result = new ArrayList<>();
        if (value == null) {
            return result;
        }

        String token;
        // Each character of the delimiter separates tokens, and blank tokens are dropped, so " a,
        // ,b " gives [a, b].
        StringTokenizer st = new StringTokenizer(value.trim(), delimiter);

        while (st.hasMoreTokens()) {
            token = StringUtils.trimToNull(st.nextToken());
            if (token != null) {
                result.add(token);
            }
        }

        return result;
    }

    /**
     * Tries to determine the parent option by the given cascading select name(s) of the destination {@code customField}.
     *
     * @param destinationIssue used as the issue context for {@link FieldConfig field config} retrieval
     * @param customField a cascading select custom field
     * @param namesOrIds a collection of option names targeting the root and sub level options
     * @return a collection of recognized option names for cascading select custom fields, where the first entry represents the parent and the second
     * entry represents its child, or null when no parent option could be determined
     */
    private Collection<String> convertToCascadingSelectOptionNames(@Nonnull Issue destinationIssue,
        @Nonnull CustomField customField, @Nullable Collection<String> namesOrIds) {
        if (CollectionUtils.isEmpty(namesOrIds)) {
            return null;
        }

        // With a single name, the issue's current parent is used to prefer a child below it.
        int namesOrIdsSize = namesOrIds.size();
        Option currentParentOption;
        if (namesOrIdsSize == 1) {
            Map<String, Option> currentOptions = SafeTypeCastUtil.safeCastAsMapOfType(String.class, Option.class,
                    destinationIssue.getCustomFieldValue(customField));
            currentParentOption = (currentOptions != null) ? currentOptions.get(null) : null;
        } else {
            currentParentOption = null;
        }

        // A list iterator is used so previousIndex can tell whether the name just read was the
        // first one.
        ListIterator<String> namesOrIdsIter = ((namesOrIds instanceof List<?>)
                ? (List<String>)namesOrIds : new ArrayList<>(namesOrIds)).listIterator();

        Option childOption = null;
        Option parentOption = null;
        // find the first parent and first child option with the same parent where
        // a possible matching parent is preferred, however a matching sub option is also accepted
        while (namesOrIdsIter.hasNext()) {
            String nameOrId = namesOrIdsIter.next();
            if (StringUtils.isBlank(nameOrId)) {
                continue;
            }

            Set<Option> options = getRelevantOptionsByNameOrId(destinationIssue, customField, nameOrId);
            Iterator<Option> optionsIter = options.iterator();
            while (optionsIter.hasNext()) {
                Option option = optionsIter.next();
                if (option == null) {
                    continue;
                }

                boolean hasParentOption = option.getParentOption() != null;
                // A child is considered only for the last name, or when its parent is the issue's
                // current parent.
                if (hasParentOption) {
                    boolean matchesCurrentParentOption = (namesOrIdsSize == 1 && currentParentOption != null
                            && currentParentOption.equals(option.getParentOption()));

                    if (matchesCurrentParentOption || !namesOrIdsIter.hasNext()) {
                        // A child is taken only when no parent is fixed yet or it sits below the
                        // fixed parent.
                        if (matchesCurrentParentOption || parentOption == null || parentOption.equals(option.getParentOption())) {
                            childOption = option;
                        }

                        // The parent is taken from the child once it matched the current parent or
                        // is the last candidate. Until then a later same-named candidate may
                        // replace the child.
                        if (matchesCurrentParentOption || !optionsIter.hasNext()) {
                            parentOption = option.getParentOption();
                            break;
                        }
                    }
                } else if (namesOrIdsIter.previousIndex() == 0) {
                    parentOption = option;
                    break;
                }
            }
        }

        // Without a parent no cascading value can be formed. The caller then tries the next
        // reading of the input.
        if (parentOption == null) {
            return null;
        }

        // Example: names "Hardware", "Disk", with Disk below Hardware, give ["Hardware", "Disk"].
        // The single name "Disk" gives the same result through the child's parent.
        List<String> result = new ArrayList<>();
        result.add(parentOption.getValue());
        if (null != childOption) {
            result.add(childOption.getValue());
        }

        return result;
    }
}
