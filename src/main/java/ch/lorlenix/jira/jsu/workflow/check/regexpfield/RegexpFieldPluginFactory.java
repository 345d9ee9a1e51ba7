/*
 * Supplies the settings screens for a workflow validator that checks a chosen field's value
 * against a regular expression, and turns the submitted form back into stored descriptor
 * arguments. The create screen only gets the list of eligible fields. The edit and view screens
 * also read the saved arguments, turn the saved field id back into a RegexpField, test-compile the
 * saved expression and report a problem under "val-errorMessage". getDescriptorParams goes the
 * other way: it reads single form values, keeps each checkbox flag only when the chosen field
 * supports it, and merges in the custom error message settings from a separate helper factory.
 */
package ch.lorlenix.jira.jsu.workflow.check.regexpfield;

import static ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldCheck.MAPPER_FIELD_TO_REGEXP_FIELD;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.customerrormessage.CustomErrorMessageWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldCheck.RegexpField;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class RegexpFieldPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory
    implements WorkflowPluginValidatorFactory {

  /**
   * Analytics label passed to the base class; the precondition wrapper uses its own label instead
   * of this one.
   */
  public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator", "Regular Expression Check (JSU)");

  /**
   * A checkbox counts as ticked only when the whole value is "on" in any letter case, so "ON"
   * matches but "on " or "true" does not.
   */
  private static final Pattern PATTERN_CHECKBOX_ON = Pattern.compile("^on$", Pattern.CASE_INSENSITIVE);

  /**
   * Keys under which the selected values go into the Velocity map. VAL_OFF is the fallback for a
   * checkbox that was not submitted or was blank.
   */
  private static final String VAL_FIELD_SELECTED = "val-fieldSelected";
  private static final String VAL_EXPRESSION_SELECTED = "val-expressionSelected";
  private static final String VAL_CONCATENATE_VALUES = "val-concatenateValues";
  private static final String VAL_SPLIT_NEWLINE = "val-splitNewline";
  private static final String VAL_OFF = "off";

  private final FieldCollectionsUtils fieldCollectionsUtils;
  private final WorkflowUtils workflowUtils;
  private final CustomErrorMessageWorkflowPluginFactory customErrorMessageWorkflowPluginFactory;

  @SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
  @Inject
  public RegexpFieldPluginFactory(
      final @ComponentImport PluginAccessor pluginAccessor,
      final FieldCollectionsUtils fieldCollectionsUtils,
      final WorkflowUtils workflowUtils,
      LicenseService licenseService,
      @Qualifier("analyticsService") AnalyticsService analyticsService) {

    super(licenseService, pluginAccessor, analyticsService, pluginInfo);

    this.fieldCollectionsUtils = fieldCollectionsUtils;
    this.workflowUtils = workflowUtils;
    // The error message helper is created here rather than injected, so each factory instance has
    // its own.
    this.customErrorMessageWorkflowPluginFactory = new CustomErrorMessageWorkflowPluginFactory();

  }

  /**
   * Maps each field through the mapper shared with RegexpFieldCheck; a null or empty collection
   * gives an empty immutable list rather than null.
   */
  private static List<RegexpField> convertToRegExpFields(Collection<Field> fields) {
    return CollectionUtils.isNotEmpty(fields) ?
        fields.stream()
            .map(MAPPER_FIELD_TO_REGEXP_FIELD).collect(Collectors.toList()) :
        Collections.emptyList();
  }

  /**
   * Returns null for a null, empty or whitespace-only id, and also when the lookup or the mapping
   * throws anything, so callers need only a null check to spot an unknown field.
   */
  public RegexpField getRegexpFieldFromFieldId(@Nullable String fieldId) {
    if (StringUtils.isBlank(fieldId)) {
      return null;
    }

    try {
      return MAPPER_FIELD_TO_REGEXP_FIELD.apply(workflowUtils.getFieldFromKey(fieldId));
    } catch (Exception ignore) {
      return null;
    }
  }

  @Override
  public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
    super.getVelocityParamsForInput(velocityParams);

    getVelocityParams(velocityParams);
  }

  @Override
  public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    super.getVelocityParamsForEdit(velocityParams, descriptor);

    // Edit and view both rebuild the field list and the selected values from the saved arguments,
    // then add the custom error message values read from the same descriptor.
    getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
    customErrorMessageWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
  }

  @Override
  public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
    super.getVelocityParamsForView(velocityParams, descriptor);

    getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
    customErrorMessageWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
  }

  private void getVelocityParams(Map<String, Object> velocityParams) {
    // Fields that share a display name are renamed first so the list can tell them apart; only
    // then are they mapped.
    List<RegexpField> regexpFields = convertToRegExpFields(DistinctFieldNames
        .renameFieldsWithSameName(fieldCollectionsUtils.getAllRegexpFields()));

    velocityParams.put("val-fieldList", regexpFields);
  }

  private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
    getVelocityParams(velocityParams);
    // Missing arguments become empty strings. The flags use Boolean.valueOf, so an absent value or
    // anything other than "true" (in any case) gives false.
    String validateField = StringUtils.defaultString(Objects.toString(args.get("fieldSelected"), null));
    String expression = StringUtils.defaultString(Objects.toString(args.get("expressionSelected"), null));
    Boolean concatenateValues = Boolean.valueOf(Objects.toString(args.get("concatenateValues"), null));
    Boolean splitNewline = Boolean.valueOf(Objects.toString(args.get("splitNewline"), null));
    RegexpField field = getRegexpFieldFromFieldId(validateField);

    // An unknown field records an error but does not stop here, so the template still receives the
    // expression and both flags.
    if (field != null) {
      velocityParams.put(VAL_FIELD_SELECTED, field);
    } else {
      velocityParams.put("val-errorMessage", "Unable to find field '" + validateField + "'");
    }

    // The expression is only test-compiled when no field error was recorded, so at most one
    // message is shown and the field error takes priority; an empty expression compiles without
    // error.
    if (!velocityParams.containsKey("val-errorMessage")) {
      try {
        Pattern.compile(expression);
      } catch (Exception ex) {
        velocityParams.put("val-errorMessage", "Expression '" + expression + "' is not a valid. " + ex.getMessage());
      }
    }

    velocityParams.put(VAL_EXPRESSION_SELECTED, expression);
    velocityParams.put(VAL_CONCATENATE_VALUES, concatenateValues);
    velocityParams.put(VAL_SPLIT_NEWLINE, splitNewline);
  }

  @Override
  public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
    // The parent's result is copied into a new HashMap so entries can be added whatever kind of
    // map the parent returns.
    Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
    String validateField;
    String expression;
    String concatenateValues;
    String splitNewLine;

    try {
      // All form values are read before anything is put into params. If any read throws
      // IllegalArgumentException, none of the four keys below is stored.
      validateField = extractSingleParam(formParams, "fieldList");
      expression = extractSingleParam(formParams, "expression");
      // An unticked checkbox is missing from the form entirely; in that case, or when the value is
      // blank, "off" is used.
      concatenateValues = StringUtils.defaultIfBlank(
          formParams.containsKey("concatenateValues") ?
              extractSingleParam(formParams, "concatenateValues") : null, VAL_OFF);
      splitNewLine = StringUtils.defaultIfBlank(
          formParams.containsKey("splitNewline") ?
              extractSingleParam(formParams, "splitNewline") : null,
          VAL_OFF);
      RegexpField field = getRegexpFieldFromFieldId(validateField);

      params.put("fieldSelected", validateField);
      params.put("expressionSelected", expression);

      // Stored as the string "true" only when the field resolved, supports the option and the box
      // was "on". For example, ticking concatenate for a single-value field stores "false".
      params.put("concatenateValues",
          Boolean.valueOf(field != null && field.isMultiValue() && PATTERN_CHECKBOX_ON
              .matcher(concatenateValues).matches()).toString());

      params.put("splitNewline",
          Boolean.valueOf(field != null && field.isMultiLine() && PATTERN_CHECKBOX_ON
              .matcher(splitNewLine).matches()).toString());
    } catch (IllegalArgumentException iae) {
      // After bad input an analytics event is posted and the method still returns the parent's and
      // the error message parameters.
      postInvalidInputAnalyticsEvent(formParams);
    }

    // Error message settings are merged last, so on a key clash they overwrite the values above.
    params.putAll(customErrorMessageWorkflowPluginFactory.getDescriptorParams(formParams));

    return params;
  }
}
