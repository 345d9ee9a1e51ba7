/*
 * Converts copy-field settings between three forms for a workflow post function: numbered form
 * parameters, stored descriptor arguments prefixed with "field.", and Velocity context values.
 * getDescriptorParams reads form rows by index, drops incomplete rows and renumbers the rest.
 * getConfigFromArgs runs converters over the stored arguments and reads them back as
 * CopyFieldConfig objects. The view and edit pages get the field lists plus the current
 * configuration, while the input page gets only the lists. Every Velocity value is stored in a map
 * keyed by the prefix, so factories with different prefixes can share one context.
 */
package ch.lorlenix.jira.jsu.util.copyfields;

import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConversionEngine;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CopyFieldsFunctionPluginFactory extends AbstractJsuWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    /**
     * Used when a row's mode argument is missing or empty, so older or incomplete rows still
     * parse.
     */
    private static final CopyMode                          DEFAULT_COPY_MODE = CopyMode.OVERWRITE;
    private final FieldCollectionsUtils                    fieldCollectionsUtils;
    /**
     * These converters are used only when the current configuration is built for the view and edit
     * pages. The static overloads without a converter list use none.
     */
    private final List<WorkflowParamsConverter> extendableWorkflowParamsConverters = new ArrayList<>();

    private final List<SpecialCopySource>                  specialCopySources      = Arrays.asList(SpecialCopySource.values());
    private final List<SpecialCopyDestination>             specialCopyDestinations = Arrays.asList(SpecialCopyDestination.values());

    /**
     * The empty default gives unprefixed parameter names, such as "copyFieldSource1", and makes
     * putPrefixedMap store values under a null key.
     */
    private String                                         copyFieldsPrefix = "";

    public CopyFieldsFunctionPluginFactory(FieldCollectionsUtils fieldCollectionsUtils) {
        super();
        this.fieldCollectionsUtils = fieldCollectionsUtils;
    }

    public CopyFieldsFunctionPluginFactory(
        FieldCollectionsUtils fieldCollectionsUtils,
        List<WorkflowParamsConverter> additionalWorkflowParamsConverter
    ) {
        this(fieldCollectionsUtils);
        extendableWorkflowParamsConverters.addAll(additionalWorkflowParamsConverter);
    }

    /**
     * Set the prefix that is added to all parameter names. Indexes are appended afterwards. Example: prefix "test", field "copyFieldSource", index 1 ->
     * testcopyFieldSource1
     */
    public void setCopyFieldsPrefix(String copyFieldsPrefix) {
        this.copyFieldsPrefix = copyFieldsPrefix;
    }

    public static List<CopyFieldConfig> getConfigFromArgs(Map<String, ?> args) {
        // Uses no converters and the empty prefix.
        return getConfigFromArgs(args, Collections.emptyList());
    }

    public static List<CopyFieldConfig> getConfigFromArgs(Map<String, ?> args, List<WorkflowParamsConverter> converters) {
        return getConfigFromArgs(args, converters, "");
    }

    public static List<CopyFieldConfig> getConfigFromArgs(
        Map<String, ?> args,
        List<WorkflowParamsConverter> converters,
        String copyFieldsPrefix
    ) {
        // Conversion runs first, so the rest of the method reads only string values.
        Map<String, String> stringArgs = WorkflowParamsConversionEngine.applyConversions(args, converters);
        List<CopyFieldConfig> copyFields = new LinkedList<>();
        // Indexes must run without gaps from 1, and the loop stops at the first index whose source
        // key is missing or empty. For example, with sources 1="a", 2="b" and 3="", two configs
        // are built, and index 4 is never read. The trailing empty source written by
        // getDescriptorParams ends the loop here.
        for (int i = 1; stringArgs.containsKey("field." + copyFieldsPrefix + "copyFieldSource" + i)
                        && !"".equals(stringArgs.get("field." + copyFieldsPrefix + "copyFieldSource" + i)); i++) {
            //  if mode is missing or empty, use default
            String copyFieldModeAsString = stringArgs.get("field." + copyFieldsPrefix + "copyFieldMode" + i);
            CopyMode copyMode;
            if (copyFieldModeAsString == null || copyFieldModeAsString.length() == 0) {
                copyMode = DEFAULT_COPY_MODE;
            }
            else {
                // CopyMode.valueOf throws IllegalArgumentException for any text that is not a
                // constant name. It is not caught here, so it leaves this method.
                copyMode = CopyMode.valueOf(copyFieldModeAsString);
            }
            
            copyFields.add(new CopyFieldConfig(
                stringArgs.get("field." + copyFieldsPrefix + "copyFieldSource" + i),
                stringArgs.get("field." + copyFieldsPrefix +"copyFieldDestination" + i),
                copyMode,
                stringArgs.get("field." + copyFieldsPrefix + "copyFieldSeparator" + i),
                Boolean.parseBoolean(stringArgs.get("field." + copyFieldsPrefix + "createTargetValue" + i))
            ));
        }
        return copyFields;
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionParams) {
        Map<String, String> params = new HashMap<>();

        String src, dst;
        String mode;
        String ctv;
        // i walks the form rows and j numbers the stored rows, and j only advances when a row is
        // kept. For example, form rows 1 (a->b), 2 (empty source) and 3 (c->d) are stored as rows
        // 1 and 2, so getConfigFromArgs sees no gap.
        int j = 1;

        // This loop ends when a source key is missing, not when it is empty. Empty rows inside the
        // range are skipped by the check below.
        for (int i = 1; conditionParams.containsKey(copyFieldsPrefix + "copyFieldSource" + i); i++) {
            src = extractSingleParam(conditionParams, copyFieldsPrefix + "copyFieldSource" + i);
            dst = extractSingleParam(conditionParams, copyFieldsPrefix + "copyFieldDestination" + i);

            if (StringUtils.isNotEmpty(src) && StringUtils.isNotEmpty(dst)) {
                params.put("field." + copyFieldsPrefix + "copyFieldSource" + j, src);
                params.put("field." + copyFieldsPrefix + "copyFieldDestination" + j, dst);

                try {
                    mode = extractSingleParam(conditionParams, copyFieldsPrefix + "copyFieldMode" + i);
                } catch (IllegalArgumentException e) {
                    // An empty mode is read back by getConfigFromArgs as DEFAULT_COPY_MODE.
                    mode = "";
                }
                params.put("field." + copyFieldsPrefix + "copyFieldMode" + j, mode);
                params.put("field." + copyFieldsPrefix + "copyFieldSeparator" + j, getSeparator(conditionParams, i));
                try {
                	ctv = extractSingleParam(conditionParams, copyFieldsPrefix + "createTargetValue" + i);
                	// Any non-empty submitted value, whatever its text, becomes "true" so that
                	// parseBoolean reads it as set.
                	if (StringUtils.isNotEmpty(ctv)) {
                		ctv = "true";
                	}
                } catch (IllegalArgumentException e) {
                	ctv = "";
                }
                params.put("field." + copyFieldsPrefix + "createTargetValue" + j, ctv);

                j++;
            }
        }
        // Add empty parameters for new copyfield
        params.put("field." + copyFieldsPrefix + "copyFieldSource" + j, "");

        return params;
    }

    /**
     * Prefers the includingBlank parameter when it has at least two characters and strips its
     * first and last character, which lets a separator made only of blanks survive. For example, a
     * value of "| - |" gives " - ". Otherwise the plain separator parameter is used. An
     * IllegalArgumentException from either lookup gives "".
     */
    private String getSeparator(Map<String, Object> conditionParams, int i) {
        try {
            String includingBlankSeparator = extractSingleParam(conditionParams, copyFieldsPrefix + "includingBlankCopyFieldSeparator" + i);
            if(    includingBlankSeparator == null
                || includingBlankSeparator.length() < 2 ) {
                return extractSingleParam(conditionParams, copyFieldsPrefix + "copyFieldSeparator" + i);
            } else {
                // unquote the escaped string
                return includingBlankSeparator.substring(1, includingBlankSeparator.length() - 1);
            }
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // No descriptor exists yet on the input page, so only the field and option lists are
        // supplied and no currentCopyFields entry is set.
        this.getVelocityParams(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
    }

    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("copyFromFields", DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getCopyFromFields()));
        velocityParams.put("copyToFields", DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getCopyToFields()));
        velocityParams.put("versionFields", fieldCollectionsUtils.getAllVersionFields());
        velocityParams.put("textFields", fieldCollectionsUtils.getAllTextFields());
        putPrefixedMap(velocityParams, "specialCopySources", specialCopySources);
        putPrefixedMap(velocityParams, "specialCopyDestinations", specialCopyDestinations);
        // The sources, destinations and modes go into prefixed maps like the current
        // configuration, so templates look them up by the same prefix key.
        putPrefixedMap(velocityParams, "copyFieldModes", CopyMode.values());
    }

    public void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);
        putCurrentCopyFields(velocityParams, args);
    }

    private void putCurrentCopyFields(Map<String, Object> velocityParams, Map<String, String> args) {
        // Uses this instance's converters and prefix, so the argument names read here match the
        // names getDescriptorParams wrote.
        putPrefixedMap(velocityParams, "currentCopyFields", getConfigFromArgs(args, extendableWorkflowParamsConverters, copyFieldsPrefix));
    }

    protected void putPrefixedMap(Map<String, Object> velocityParams, String key, Object value) {
        Object paramValue = velocityParams.get(key);
        // An existing map under the key is reused, so entries stored for other prefixes stay in
        // place. Any non-Map value under the key is replaced by a new map.
        Map<String, Object> prefixedMap = paramValue instanceof Map ? (Map<String, Object>) paramValue : new HashMap<>();
        // For example, prefix "test" stores {"test": value}, and the empty prefix stores {null:
        // value}. HashMap accepts a null key.
        prefixedMap.put("".equals(copyFieldsPrefix) ? null : copyFieldsPrefix, value);
        velocityParams.put(key, prefixedMap);
    }

}
