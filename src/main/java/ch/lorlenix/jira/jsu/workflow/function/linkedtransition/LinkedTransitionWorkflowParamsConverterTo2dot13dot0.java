/*
 * Upgrades saved params from before 2.13.0 by turning the old "booleanValue"
 * copy-transition-comment flag into a copy-fields entry. That entry copies the transition comment
 * into a new comment in overwrite mode and is placed after any existing copy-field entries. All
 * values are first turned into strings, and the old flag key is left in the returned map.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedtransition;

import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class LinkedTransitionWorkflowParamsConverterTo2dot13dot0 implements WorkflowParamsConverter {

    public static final String OLD_PARAM_COPY_TRANSITION_COMMENT = "booleanValue";

    private static final String COPY_FIELD_SOURCE_PREFIX = "field.copyFieldSource";

    public static final String SINCE_VERSION = "2.13.0";

    @Override
    public Map<String, String> convertSavedParams(Map<String, ?> args) {
        Map<String, String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

        // Params without the old flag, and params where the flag is anything but "true", come back
        // only converted to strings.
        if (!args.containsKey(OLD_PARAM_COPY_TRANSITION_COMMENT)) {
            return newArgs;
        }

        if ("true".equals(args.get(OLD_PARAM_COPY_TRANSITION_COMMENT))) {
            // Example: with non-blank sources at indexes 1 and 2, lastIndex is 2 and the new entry
            // goes to 3; with no sources, or with a blank source at the highest index, that slot
            // (1 or the blank one) is reused.
            int lastIndex = findLastCopyFieldSourceIndex(newArgs);
            String lastCopyFieldSourceKey = COPY_FIELD_SOURCE_PREFIX + lastIndex;
            if (newArgs.containsKey(lastCopyFieldSourceKey) && StringUtils.isNotBlank(newArgs.get(lastCopyFieldSourceKey))) {
                lastIndex++;
            }

            newArgs.put(COPY_FIELD_SOURCE_PREFIX + (lastIndex), SpecialCopySource.TRANSITION_COMMENT.toString());
            newArgs.put("field.copyFieldDestination" + (lastIndex), SpecialCopyDestination.NEW_COMMENT.toString());
            newArgs.put("field.copyFieldMode" + (lastIndex), CopyMode.OVERWRITE.toString());
        }


        return newArgs;
    }

    /**
     * Finds the last index of the copy field params over all the params that start with
     * {@link #COPY_FIELD_SOURCE_PREFIX}.
     * @param maps all the params as key-value map
     * @return the last index
     */
    private int findLastCopyFieldSourceIndex(Map<String, ?> maps) {
        // Starting at 1 keeps the result at 1 or above; a key whose suffix after the prefix is not
        // a number makes parseInt throw NumberFormatException.
        int index = 1;
        for (String key : maps.keySet()) {
            if (key.startsWith(COPY_FIELD_SOURCE_PREFIX)) {
                int newIndex = Integer.parseInt(key.substring(COPY_FIELD_SOURCE_PREFIX.length()));
                index = Math.max(index, newIndex);
            }
        }
        return index;
    }

    @Override
    public String getSinceVersion() {
        return SINCE_VERSION;
    }
}
