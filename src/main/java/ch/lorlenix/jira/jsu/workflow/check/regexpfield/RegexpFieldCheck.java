/*
 * Validates an issue field's value against a regular expression during a workflow check.
 * performCheck reads the field id, expression and two flags from the check context, fetches the
 * field value from the issue, and puts collections of more than one element into sorted sets using
 * the comparators declared here. It then turns the value into one or more strings, according to
 * whether the field counts as multi-value or multi-line and to the flags, and tests each string in
 * turn. The first string that fails adds a validation message to the result, either the custom
 * text or a localized one. The mapper and the two predicates decide how a field is classified.
 */
package ch.lorlenix.jira.jsu.workflow.check.regexpfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.SafeTypeCastUtil;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.MultipleSettableCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.CompareToBuilder;

public abstract class RegexpFieldCheck extends AbstractCheck {

  /**
   * Splits on one or two consecutive line breaks, with "\r\n" counting as one, so a single blank
   * line is dropped: "a\n\nb" gives [a, b] while "a\n\n\nb" gives [a, "", b]. Pattern.split also
   * drops trailing empty strings.
   */
  private static final Pattern PAT_EOL_SPLIT = Pattern.compile("(\\r\\n|\\r|\\n){1,2}");

  /**
   * Templates use {} placeholders that the logger fills from the call's extra arguments.
   */
  private static final String MSG_FMT_CHECK_FIELD_NOT_FOUND = "Unable to find field with id [{}].";
  private static final String MSG_FMT_CHECK_RESULT = "Check field \"{}\" and expression \"{}\" with value [{}] with result {}.";

  /**
   * Argument keys that performCheck reads from the check context.
   */
  public static final String PARAM_EXPRESSION_SELECTED = "expressionSelected";
  public static final String PARAM_FIELD_SELECTED = "fieldSelected";
  public static final String PARAM_CONCATENATE_VALUES = "concatenateValues";
  public static final String PARAM_SPLIT_NEWLINE = "splitNewline";

  /**
   * Joins converted collection elements into one string, so elements "A" and "B" become "A, B".
   */
  private static final String SPECIAL_MULTI_VALUE_DELIMITER = ", ";

  /**
   * Converts field values, and each element of a collection value, to strings.
   */
  private final FieldTypeConverter fieldTypeConverter;

  public RegexpFieldCheck(
      final I18nHelper i18nHelper,
      final FieldCollectionsUtils fieldCollectionsUtils,
      final FieldTypeConverter fieldTypeConverter,
      final LicenseService licenseService,
      final WorkflowHelper workflowHelper,
      final WorkflowUtils workflowUtils,
      final AnalyticsService analyticsService,
      final AnalyticsPluginInfo pluginInfo) {
    super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
    this.fieldTypeConverter = fieldTypeConverter;
  }

  /**
   * Returns null for null. Sets that are already sorted, non-collections and collections of zero
   * or one element come back unchanged. Other collections are copied into a TreeSet so the joined
   * string has a fixed order: Option, ProjectComponent and Version elements use their own
   * comparators, and other Comparable elements use natural order. A TreeSet keeps only one of
   * several elements that compare as 0, so the list ["x", "x"] becomes {x}. If sorting throws, the
   * original collection is returned unsorted.
   */
  private static Object coerceComparableCollectionToSortedSet(@Nullable final Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Collection && ((Collection) value).size() > 1 && !(value instanceof SortedSet)) {
      if (SafeTypeCastUtil.isCastableAsCollectionOfType(Option.class, (Collection) value)) {
        try {
          final SortedSet<Option> sortedSet = new TreeSet(COMPARATOR_OPTION);
          sortedSet.addAll((Collection) value);
          return sortedSet;
        }
        catch (final Exception e) {
          return value;
        }
      } else if (SafeTypeCastUtil.isCastableAsCollectionOfType(ProjectComponent.class, (Collection) value)) {
        try {
          final SortedSet<ProjectComponent> sortedSet = new TreeSet(COMPARATOR_PROJECT_COMPONENT);
          sortedSet.addAll((Collection) value);
          return sortedSet;
        }
        catch (final Exception e) {
          return value;
        }
      } else if (SafeTypeCastUtil.isCastableAsCollectionOfType(Version.class, (Collection) value)) {
        try {
          final SortedSet<Version> sortedSet = new TreeSet(COMPARATOR_VERSION);
          sortedSet.addAll((Collection) value);
          return sortedSet;
        }
        catch (final Exception e) {
          return value;
        }
      } else if (SafeTypeCastUtil.isCastableAsCollectionOfType(Comparable.class, (Collection) value)) {
        try {
          return new TreeSet(((Collection) value));
        }
        catch (final Exception e) {
          return value;
        }
      }
    }
    return value;
  }

  /**
   * Orders options by their path from the root parent, comparing level by level on value, then
   * sequence, then option id. If one path is a prefix of the other, the shorter one sorts first,
   * so parent "A" (stack [A]) comes before its child "x" (stack [A, x]) because the sizes compare
   * 1 < 2. A null option sorts after a non-null one.
   */
  private static final Comparator<Option> COMPARATOR_OPTION = new Comparator<Option>() {
    @SuppressWarnings("NullableProblems")
    @Override
    public int compare(final Option o1, final Option o2) {
      if (Objects.equals(o1, o2)) {
        return 0;
      } else if (o1 == null) {
        return 1;
      } else if (o2 == null) {
        return -1;
      } else {
        final List<Option> o1Stack = getOptionStack(o1);
        final List<Option> o2Stack = getOptionStack(o2);
        final int o1StackSize = o1Stack.size();
        final int o2StackSize = o2Stack.size();
        final int minStackSize = Math.min(o1StackSize, o2StackSize);
        // noinspection ForLoopReplaceableByForEach
        for (int index = 0; index < minStackSize; index++) {
          final Option o1Option = o1Stack.get(index);
          final Option o2Option = o2Stack.get(index);
          final int comparison = new CompareToBuilder()
              .append(o1Option.getValue(), o2Option.getValue())
              .append(o1Option.getSequence(), o2Option.getSequence())
              .append(o1Option.getOptionId(), o2Option.getOptionId())
              .toComparison();
          if (comparison != 0) {
            return comparison;
          }
        }
        return Integer.compare(o1StackSize, o2StackSize);
      }
    }

    // Builds the list root first and ends with the option itself: option C with parent B, whose
    // parent is A, gives [A, B, C]. The null check inside the do-while lets an option with no
    // parent return just [option].
    private List<Option> getOptionStack(final Option option) {
      final List<Option> result = new ArrayList<>();
      if (option == null) {
        return result;
      }
      result.add(option);
      Option parentOption = option.getParentOption();
      do {
        if (parentOption != null) {
          result.add(0, parentOption);
          parentOption = parentOption.getParentOption();
        }
      } while (parentOption != null);
      return result;
    }
  };

  /**
   * Orders components by project id, then name, then id. Null components and null properties sort
   * after non-null ones, and 0 is returned only when all three properties are equal.
   */
  private static final Comparator<ProjectComponent> COMPARATOR_PROJECT_COMPONENT = (o1, o2) -> {
    if (Objects.equals(o1, o2)) {
      return 0;
    } else if (o1 == null) {
      return 1;
    } else if (o2 == null) {
      return -1;
    } else {
      final Long o1ProjectId = o1.getProjectId();
      final Long o2ProjectId = o2.getProjectId();
      if (!Objects.equals(o1ProjectId, o2ProjectId)) {
        if (o1ProjectId == null) {
          return 1;
        } else if (o2ProjectId == null) {
          return -1;
        } else {
          return o1ProjectId.compareTo(o2ProjectId);
        }
      }
      final String o1Name = o1.getName();
      final String o2Name = o2.getName();
      if (!Objects.equals(o1Name, o2Name)) {
        if (o1Name == null) {
          return 1;
        } else if (o2Name == null) {
          return -1;
        } else {
          return o1Name.compareTo(o2Name);
        }
      }
      final Long o1Id = o1.getId();
      final Long o2Id = o2.getId();
      if (!Objects.equals(o1Id, o2Id)) {
        if (o1Id == null) {
          return 1;
        } else if (o2Id == null) {
          return -1;
        } else {
          return o1Id.compareTo(o2Id);
        }
      }
      return 0;
    }
  };

  /**
   * Orders versions by project id, then sequence, then name, then id, using the same rule that
   * nulls sort last.
   */
  private static final Comparator<Version> COMPARATOR_VERSION = (o1, o2) -> {
    if (Objects.equals(o1, o2)) {
      return 0;
    } else if (o1 == null) {
      return 1;
    } else if (o2 == null) {
      return -1;
    } else {
      final Long o1ProjectId = o1.getProjectId();
      final Long o2ProjectId = o2.getProjectId();
      if (!Objects.equals(o1ProjectId, o2ProjectId)) {
        if (o1ProjectId == null) {
          return 1;
        } else if (o2ProjectId == null) {
          return -1;
        } else {
          return o1ProjectId.compareTo(o2ProjectId);
        }
      }
      final Long o1Sequence = o1.getSequence();
      final Long o2Sequence = o2.getSequence();
      if (!Objects.equals(o1Sequence, o2Sequence)) {
        if (o1Sequence == null) {
          return 1;
        } else if (o2Sequence == null) {
          return -1;
        } else {
          return o1Sequence.compareTo(o2Sequence);
        }
      }
      final String o1Name = o1.getName();
      final String o2Name = o2.getName();
      if (!Objects.equals(o1Name, o2Name)) {
        if (o1Name == null) {
          return 1;
        } else if (o2Name == null) {
          return -1;
        } else {
          return o1Name.compareTo(o2Name);
        }
      }
      final Long o1Id = o1.getId();
      final Long o2Id = o2.getId();
      if (!Objects.equals(o1Id, o2Id)) {
        if (o1Id == null) {
          return 1;
        } else if (o2Id == null) {
          return -1;
        } else {
          return o1Id.compareTo(o2Id);
        }
      }
      return 0;
    }
  };

  /**
   * Immutable snapshot of a field's id, name and its multi-line and multi-value classification.
   */
  public static class RegexpField implements Comparable<RegexpField> {

    /**
     * In MessageFormat, '{' and '}' print literal braces and '' prints a single quote, so the id
     * and name appear in quotes.
     */
    private static final String MSG_FMT_TO_STRING = "RegexpField'{'id=''{0}'', name=''{1}'', multiLine={2}, multiValue={3}'}'";

    private final String id;
    private final String name;
    private final boolean multiLine;
    private final boolean multiValue;

    public RegexpField(@Nonnull final String id, @Nonnull final String name, final boolean multiLine, final boolean multiValue) {
      this.id = id;
      this.name = name;
      this.multiLine = multiLine;
      this.multiValue = multiValue;
    }

    /**
     * Ordering uses only the name while equals and hashCode use only the id, so two fields with
     * the same name but different ids compare as 0 without being equal.
     */
    @Override
    public final int compareTo(@NotNull final RegexpField o) {
      return this.name.compareTo(o.getName());
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      } else if (o == null || getClass() != o.getClass()) {
        return false;
      } else {
        final RegexpField that = (RegexpField) o;
        return this.id.equals(that.id);
      }
    }

    @Override
    public int hashCode() {
      return Objects.hash(this.id);
    }

    public String getId() {
      return this.id;
    }

    public String getName() {
      return this.name;
    }

    public boolean isMultiLine() {
      return this.multiLine;
    }

    public boolean isMultiValue() {
      return this.multiValue;
    }

    @Override
    public String toString() {
      return MessageFormat.format(MSG_FMT_TO_STRING, this.id, this.name, this.multiLine, this.multiValue);
    }
  }

  /**
   * Maps null to null. The predicates it calls are declared further down, but they are only used
   * inside apply, after class initialization has finished, so the declaration order causes no
   * problem.
   */
  public static final Function<Field, RegexpField> MAPPER_FIELD_TO_REGEXP_FIELD = new Function<Field, RegexpField>() {
    @SuppressWarnings("NullableProblems")
    @Override
    public final RegexpField apply(final Field field) {
      if (field == null) {
        return null;
      } else {
        final boolean multiLine = PREDICATE_FIELD_IS_MULTI_LINE.test(field);
        final boolean multiValue = PREDICATE_FIELD_IS_MULTI_VALUE.test(field);

        return new RegexpField(field.getId(), field.getName(), multiLine, multiValue);
      }
    }
  };

  /**
   * A custom field is multi-line when its type is a text area. A system field is multi-line only
   * when its id is in the fixed list below.
   */
  public static final Predicate<Field> PREDICATE_FIELD_IS_MULTI_LINE = new Predicate<Field>() {
    private final Collection<String> MULTI_LINE_SYSTEM_FIELDS = Collections.unmodifiableCollection(
        Arrays.asList(
            "description",
            "environment"
        )
    );

    @SuppressWarnings({"NullableProblems", "unchecked"})
    @Override
    public final boolean test(final Field field) {
      if (field == null) {
        return false;
      } else if (field instanceof CustomField) {
        final CustomField customField = (CustomField) field;
        final CustomFieldType<?, ?> cfType = customField.getCustomFieldType();
        return cfType instanceof TextAreaCFType;
      } else {
        return MULTI_LINE_SYSTEM_FIELDS.contains(field.getId());
      }
    }
  };

  /**
   * A custom field is multi-value when its type supports multiple settable values but is not a
   * single select, or when it extends the multi-value base type. This means a select field counts
   * as single-value. System fields are matched against the fixed id list.
   */
  public static final Predicate<Field> PREDICATE_FIELD_IS_MULTI_VALUE = new Predicate<Field>() {
    private final Collection<String> MULTI_VALUE_SYSTEM_FIELDS = Collections.unmodifiableCollection(
        Arrays.asList(
            "versions",
            "components",
            "fixVersions",
            "watches"
        )
    );

    @SuppressWarnings({"NullableProblems", "unchecked"})
    @Override
    public final boolean test(final Field field) {
      if (field == null) {
        return false;
      } else if (field instanceof CustomField) {
        final CustomField customField = (CustomField) field;
        final CustomFieldType<?, ?> cfType = customField.getCustomFieldType();
        return cfType instanceof MultipleSettableCustomFieldType && !(cfType instanceof SelectCFType) ||
            cfType instanceof AbstractMultiCFType;
      } else {
        return MULTI_VALUE_SYSTEM_FIELDS.contains(field.getId());
      }
    }
  };

  /**
   * A collection is converted element by element and joined with ", ", and an empty converted list
   * gives null. A String is returned as is, and any other value goes through the converter. The
   * caller replaces null with "".
   */
  private String specialConvertToStringConcatenator(@Nullable final Object value) {
    if (value instanceof Collection) {
      final List<String> resultList = fieldTypeConverter.convertToStringList((Collection) value);
      return !resultList.isEmpty() ? StringUtils.join(resultList, SPECIAL_MULTI_VALUE_DELIMITER) : null;
    } else if (value instanceof String) {
      return (String) value;
    } else {
      return fieldTypeConverter.convertToString(value);
    }
  }

  @Override
  public CheckResult performCheck(final CheckMode mode, final CheckContext context) throws WorkflowException {
    // Boolean.parseBoolean returns false for a missing value or for anything other than "true" in
    // any case, so a missing flag means off.
    final String validateField = context.getArgValue(PARAM_FIELD_SELECTED);
    final String expression = context.getArgValue(PARAM_EXPRESSION_SELECTED);
    final boolean concatenateValues = Boolean.parseBoolean(context.getArgValue(PARAM_CONCATENATE_VALUES));
    final boolean splitNewLine = Boolean.parseBoolean(context.getArgValue(PARAM_SPLIT_NEWLINE));
    final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

    // If the field cannot be resolved or no expression is set, the method only logs and returns a
    // CheckResult with no messages added.
    Field field = getWorkflowUtils().getFieldFromKey(validateField);
    CheckResult checkResult = new CheckResult();
    if (field != null && expression != null) {
      // An invalid expression throws PatternSyntaxException, and that exception propagates out of
      // performCheck.
      final Pattern pattern = Pattern.compile(expression);
      final RegexpField regexpField = MAPPER_FIELD_TO_REGEXP_FIELD.apply(field);
      // Reads the value from the issue that the mode selects, then sorts collections so that
      // joined and element-wise strings have a fixed order.
      final Object objValue = coerceComparableCollectionToSortedSet(getWorkflowUtils().getFieldValueFromIssue(
          context.getIssue(mode), field));
      final List<String> stringList = new ArrayList<>();
      // A null or empty value is checked as the single string "". An empty field therefore passes
      // ".*" but fails ".+".
      if (objValue != null && !getWorkflowUtils().isEmptyValue(objValue)) {
        final String stringConversion = StringUtils.defaultString(specialConvertToStringConcatenator(objValue));
        if (regexpField.isMultiValue()) {
          final boolean valueIsCollection = objValue instanceof Collection;
          // Without concatenation, each element is tested on its own: for components A and B with
          // expression "A", B fails. With concatenation, the string "A, B" is tested instead.
          if (!concatenateValues && valueIsCollection) {
            if (CollectionUtils.isNotEmpty((Collection) objValue)) {
              //noinspection unchecked,ForLoopReplaceableByForEach
              for (final Iterator it = ((Collection) objValue).iterator(); it.hasNext(); ) {
                final Object o = it.next();
                stringList.add(fieldTypeConverter.convertToString(o));
              }
            } else {
              stringList.add("");
            }
          } else {
            stringList.add(stringConversion);
          }
        } else if (regexpField.isMultiLine() && splitNewLine) {
          final List<String> eolSplit = Arrays.asList(PAT_EOL_SPLIT.split(stringConversion));
          if (CollectionUtils.isNotEmpty(eolSplit)) {
            stringList.addAll(eolSplit);
          } else {
            stringList.add("");
          }
        } else {
          stringList.add(stringConversion);
        }
      } else {
        final String stringConversion = "";
        stringList.add(stringConversion);
      }
      // Holds the string that was tested last, which is the failing one when result ends up false,
      // so the message can quote it.
      String lastValue = "";
      boolean result = true;
      // The loop stops at the first string that does not match. All earlier strings have already
      // passed.
      for (final Iterator<String> it = stringList.iterator(); result && it.hasNext(); ) {
        lastValue = it.next();
        // Without MULTILINE the whole string must match. With it, find() repeats until a match
        // ends exactly at the string's end. For "(?m)^b$", the value "a\nb" passes because the
        // match ends at 3, which equals the length. The value "b\na" fails because its only match
        // ends at 1 and no later match exists.
        if ((pattern.flags() & Pattern.MULTILINE) != Pattern.MULTILINE) {
          result = pattern.matcher(lastValue).matches();
        } else {
          // in multiline mode a match must end at the end of the value
          final int lastValueLength = lastValue.length();
          final Matcher matcher = pattern.matcher(lastValue);
          do {
            result = matcher.find();
          } while ((!result || lastValueLength != matcher.end()) && result);
        }
      }
      // Logs every string that was tested, including any that were never reached after a failure.
      if (LOG.isDebugEnabled()) {
        LOG.debug(MSG_FMT_CHECK_RESULT, field.getName(), expression, stringList, result);
      }

      // A non-blank custom message is used as both message arguments. Otherwise the localized text
      // receives the field name, the failing string and the expression.
      if (!result) {
        if (StringUtils.isNotBlank(customErrorMessage)) {
          checkResult.addValidationExceptionMessage(field, customErrorMessage, customErrorMessage);
        } else {
          final String msg = getI18nHelper().getText("regexpfield-validator-view.not_matching", field.getName(), lastValue,
              expression);
          checkResult.addValidationExceptionMessage(field, msg, msg);
        }
      }
    } else {
      // Covers both a field that cannot be resolved and a missing expression.
      LOG.error(MSG_FMT_CHECK_FIELD_NOT_FOUND, validateField);
    }
    return checkResult;
  }

}
