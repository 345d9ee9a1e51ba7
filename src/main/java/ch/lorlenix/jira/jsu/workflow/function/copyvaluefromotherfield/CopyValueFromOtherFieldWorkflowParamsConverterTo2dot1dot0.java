/*
 * Upgrades copy-value arguments saved in the old single-field form into the newer form, which uses
 * numbered copy-field keys and scope settings. Saved arguments that contain none of the three old
 * keys come back only converted to string values.
 */
package ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

public class CopyValueFromOtherFieldWorkflowParamsConverterTo2dot1dot0 implements WorkflowParamsConverter {
    public static final String OLD_PARAM_SOURCE_FIELD = "sourceField";
    public static final String OLD_PARAM_DEST_FIELD = "destinationField";
    public static final String OLD_PARAM_COPY_TYPE = "copyType";
    public static final String SINCE_VERSION = "2.1.0";

    @Override
    public Map<String, String> convertSavedParams(Map<String, ?> args) {
        // The result starts as a string-valued copy of every saved argument, so the old keys stay
        // in it alongside the new ones.
        Map<String, String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);
        // The presence of any one of the three old keys is enough. Old source and destination
        // fields go into copy-field slot 1 and take whatever value newArgs holds for them, even
        // when that key is absent.
        if (args.containsKey(OLD_PARAM_SOURCE_FIELD) || args.containsKey(OLD_PARAM_DEST_FIELD) || args.containsKey(OLD_PARAM_COPY_TYPE)) {
            // old params detected
            newArgs.put("field.copyFieldSource1", newArgs.get(OLD_PARAM_SOURCE_FIELD));
            newArgs.put("field.copyFieldDestination1", newArgs.get(OLD_PARAM_DEST_FIELD));
            // The comparison reads the original args, and only the exact value "parent" selects a
            // copy from the parent into the issue in transition. Any other copyType, or none at
            // all, maps to SAME scope with the issue in transition as both source and destination.
            if ("parent".equals(args.get(OLD_PARAM_COPY_TYPE))) {
                newArgs.put("scopeType", ScopeType.PARENT.name());
                newArgs.put("source-scopeTarget", ScopeTarget.PARENT.name());
                newArgs.put("destination-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
            } else {
                newArgs.put("scopeType", ScopeType.SAME.name());
                newArgs.put("source-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
                newArgs.put("destination-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
            }
        }
        return newArgs;
    }

    @Override
    public String getSinceVersion() {
        return SINCE_VERSION;
    }
}
