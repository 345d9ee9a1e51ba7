/*
 * Rewrites a saved create-linked-issue configuration from flat, numbered string parameters into
 * one JSON array of sub-function modules, stored under the subFunctions key. convertSavedParams
 * runs four steps over one shared string map and one shared array: copy sections for the new
 * issue, then copy sections within the origin issue, then the priority setting, then a pass that
 * turns empty-source copies into set modules. The first three steps remove the old keys they
 * consume. The map then holds the untouched keys plus the new subFunctions entry. The step order
 * fixes the order of modules in the array.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.jira.workflow.WorkflowException;
import com.google.common.base.Strings;

import java.util.Map;

public class CreateLinkedIssueWorkflowParamsConverterTo2dot22dot0 implements WorkflowParamsConverter {

    // old priority id meaning the priority is copied from the origin issue
    public static final String ORIGIN_PRIORITY_ID = "0";

    /**
     * Old keys are this prefix, an optional origin-issue marker, a setting name and a 1-based
     * index, e.g. field.copyFieldSource1 or field.originIssue_copyFieldSource1.
     */
    private static final String OLD_FIELD_PREFIX = "field.";
    private static final String OLD_COPY_WITHIN_PREFIX = "originIssue_";

    private static final String OLD_SOURCE_FIELD = "copyFieldSource";
    private static final String OLD_DESTINATION_FIELD = "copyFieldDestination";
    private static final String OLD_MODE = "copyFieldMode";
    private static final String OLD_SEPARATOR = "copyFieldSeparator";
    private static final String OLD_CREATE_TARGET_VALUE = "createTargetValue";
    private static final String OLD_PRIORITY = "issuePriorityId";

    private static final String NEW_TYPE = "type";
    private static final String NEW_CONFIG = "config";
    private static final String NEW_SOURCE_FIELD = "sourceFieldId";
    private static final String NEW_DESTINATION_FIELD = "destinationFieldId";
    private static final String NEW_CONCATENATION_MODE = "concatenationMode";
    private static final String NEW_SEPARATOR = "separator";
    private static final String NEW_SOURCE_VALUE = "sourceValue";
    private static final String NEW_CREATE_TARGET_VALUE = "createTargetValue";
    private static final String NEW_ENABLED = "enabled";
    private static final String NEW_SUB_FUNCTIONS = "subFunctions";
    /**
     * SetField modules carry sourceValue instead of sourceFieldId; the two copy types share one
     * config layout.
     */
    private static final String TYPE_COPY_TO_NEW = "CopyFieldFromOriginToNew";
    private static final String TYPE_COPY_WITHIN = "CopyFieldFromOriginToOrigin";
    private static final String TYPE_SET = "SetField";
    private static final String FIELD_PRIORITY = "priority";

    public static final String SINCE_VERSION = "2.22.0";

    @Override
    public Map<String, String> convertSavedParams(final Map<String, ?> args) {

        try {
            // Every later step reads and removes keys on this string-valued map, and the same map
            // is returned.
            Map<String, String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

            JSONArray modules = new JSONArray();

            // convert the copy sections to the new issue and within the origin issue
            convertCopySectionToSubFunctions(newArgs, modules, false);
            // Within-origin modules are appended after all modules for the new issue.
            convertCopySectionToSubFunctions(newArgs, modules, true);

            // create separate module for priority
            convertPriority(newArgs, modules);

            // remove any copyFieldToNew = EMPTY but convert to setField
            convertEmptyAppendToSet(modules);

            // The array is stored as JSON text because the map holds only strings; with no old
            // sections this is an empty array.
            newArgs.put(NEW_SUB_FUNCTIONS, modules.toString());

            return newArgs;
        } catch (JSONException e) {
            // Any JSON failure in the steps above surfaces as a WorkflowException naming the
            // target version.
            throw new WorkflowException("Could not convert create linked issue configuration to version " + SINCE_VERSION, e);
        }

    }

    /**
     * Appends one enabled module per numbered copy section of one kind. Numbering is read
     * contiguously from 1, and the first index whose source key is missing or empty ends the scan.
     * For example, field.copyFieldSource1=summary with an empty field.copyFieldSource2 gives one
     * module, and the loop stops at 2.
     */
    private void convertCopySectionToSubFunctions(final Map<String, String> oldParams, final JSONArray modules, final boolean copyWithinOrigin) throws JSONException {
        String oldFieldPrefix = OLD_FIELD_PREFIX + (copyWithinOrigin ? OLD_COPY_WITHIN_PREFIX : "");

        String oldSource = oldFieldPrefix + OLD_SOURCE_FIELD;
        String oldDestination = oldFieldPrefix + OLD_DESTINATION_FIELD;
        String oldMode = oldFieldPrefix + OLD_MODE;
        String oldSeparator = oldFieldPrefix + OLD_SEPARATOR;
        String oldCreateTargetValue = oldFieldPrefix + OLD_CREATE_TARGET_VALUE;

        int counter;

        // parse all copy sections of a type
        for (counter = 1; oldParams.containsKey(oldSource + counter) && !Strings.isNullOrEmpty(oldParams.get(oldSource + counter)); counter++) {

            // old values
            String sourceFieldId = oldParams.get(oldSource + counter);
            String destinationFieldId = oldParams.get(oldDestination + counter);
            String concatenationMode = oldParams.get(oldMode + counter);
            String separator = oldParams.get(oldSeparator + counter);
            // Boolean.valueOf gives false for a missing key or any text other than true, ignoring
            // case.
            Boolean createTargetValue = Boolean.valueOf(oldParams.get(oldCreateTargetValue + counter));

            // create copy module with old values
            JSONObject module = new JSONObject();
            modules.put(module);
            module.put(NEW_TYPE, copyWithinOrigin ? TYPE_COPY_WITHIN : TYPE_COPY_TO_NEW);
            module.put(NEW_ENABLED, true);
            JSONObject config = new JSONObject();
            module.put(NEW_CONFIG, config);
            config.put(NEW_SOURCE_FIELD, sourceFieldId);
            config.put(NEW_DESTINATION_FIELD, destinationFieldId);
            // Missing mode and separator become empty strings, so every copy config has these keys
            // for the empty-source pass, which reads them with getString.
            config.put(NEW_CONCATENATION_MODE, Strings.nullToEmpty(concatenationMode));
            config.put(NEW_SEPARATOR, Strings.nullToEmpty(separator));
            config.put(NEW_CREATE_TARGET_VALUE, createTargetValue);

            oldParams.remove(oldSource + counter);
            oldParams.remove(oldDestination + counter);
            oldParams.remove(oldMode + counter);
            oldParams.remove(oldSeparator + counter);
            oldParams.remove(oldCreateTargetValue + counter);
        }
        // Also drops the source key at the index that ended the scan, e.g. an empty
        // field.copyFieldSource2; a missing key makes this a no-op.
        oldParams.remove(oldSource + counter);
    }

    /**
     * Turns field.issuePriorityId into one module: id 0 copies the origin priority, and any other
     * id is set as a fixed value. Without the key nothing is added or removed.
     */
    private void convertPriority(final Map<String, String> oldParams, final JSONArray modules) throws JSONException {
        String priorityId = oldParams.get(OLD_FIELD_PREFIX + OLD_PRIORITY);
        if (null != priorityId) {

            // copy origin
            if (ORIGIN_PRIORITY_ID.equals(priorityId)) {
                JSONObject module = new JSONObject();
                modules.put(module);
                module.put(NEW_TYPE, TYPE_COPY_TO_NEW);
                module.put(NEW_ENABLED, true);
                JSONObject config = new JSONObject();
                module.put(NEW_CONFIG, config);
                config.put(NEW_SOURCE_FIELD, FIELD_PRIORITY);
                config.put(NEW_DESTINATION_FIELD, FIELD_PRIORITY);
                config.put(NEW_CONCATENATION_MODE, CopyMode.OVERWRITE);
                config.put(NEW_SEPARATOR, "");
                config.put(NEW_CREATE_TARGET_VALUE, false);
                // set the configured priority
            } else {
                JSONObject module = new JSONObject();
                modules.put(module);
                module.put(NEW_TYPE, TYPE_SET);
                module.put(NEW_ENABLED, true);
                JSONObject config = new JSONObject();
                module.put(NEW_CONFIG, config);
                config.put(NEW_SOURCE_VALUE, priorityId);
                config.put(NEW_DESTINATION_FIELD, FIELD_PRIORITY);
                config.put(NEW_CONCATENATION_MODE, CopyMode.OVERWRITE);
                config.put(NEW_SEPARATOR, "");
                config.put(NEW_CREATE_TARGET_VALUE, false);
            }

            oldParams.remove(OLD_FIELD_PREFIX + OLD_PRIORITY);
        }
    }

    /**
     * Rewrites each module that copies to the new issue from the EMPTY special source into a
     * SetField module. The old separator becomes sourceValue, and sourceFieldId and separator are
     * removed. For example, sourceFieldId EMPTY with separator x becomes SetField with sourceValue
     * x.
     */
    private void convertEmptyAppendToSet(final JSONArray modules) throws JSONException{
        for (int i = 0; i < modules.length(); i++) {
            JSONObject module = modules.getJSONObject(i);
            JSONObject config = module.getJSONObject(NEW_CONFIG);
            // The type test runs first, so SetField modules, which have no sourceFieldId, never
            // reach getString on that key, where it would throw.
            if (TYPE_COPY_TO_NEW.equals(module.getString(NEW_TYPE))
                    && SpecialCopySource.EMPTY.name().equals(config.getString(NEW_SOURCE_FIELD))) {
                module.put(NEW_TYPE, TYPE_SET);
                config.put(NEW_SOURCE_VALUE, config.getString(NEW_SEPARATOR));
                config.put(NEW_CONCATENATION_MODE, Strings.nullToEmpty(config.getString(NEW_CONCATENATION_MODE)));
                config.remove(NEW_SOURCE_FIELD);
                config.remove(NEW_SEPARATOR);
            }
        }
    }

    @Override
    public String getSinceVersion() {
        return SINCE_VERSION;
    }
}
