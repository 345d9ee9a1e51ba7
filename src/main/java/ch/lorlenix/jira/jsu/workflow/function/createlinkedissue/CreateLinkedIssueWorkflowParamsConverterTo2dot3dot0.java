/*
 * Adds one more numbered copy section, copying the transition comment into a new comment, when the
 * old copyTransitionComment flag is true. The new section takes the slot after the highest
 * field.copyFieldSource index, or reuses that slot when its source is blank. Without the flag the
 * parameters pass through only converted to strings.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateLinkedIssueWorkflowParamsConverterTo2dot3dot0 implements WorkflowParamsConverter {

    private static final String OLD_FIELD_COPY_TRANSITION_COMMENT = "field.copyTransitionComment";
    private static final String COPY_FIELD_SOURCE_PREFIX = "field.copyFieldSource";
    public static final String SINCE_VERSION = "2.3.0";

    @Override
    public Map<String, String> convertSavedParams(Map<String, ?> args) {

        Map<String, String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

        if (!args.containsKey(OLD_FIELD_COPY_TRANSITION_COMMENT))
            return newArgs;

        // The raw args value is compared, so only the String true adds the section; any other
        // value leaves the converted map as is.
        if ("true".equals(args.get(OLD_FIELD_COPY_TRANSITION_COMMENT))) {
            // get last used copy field index
            int lastIndex = findLastCopyFieldSourceIndex(newArgs);

            String lastCopyFieldSourceKey = COPY_FIELD_SOURCE_PREFIX + lastIndex;
            // The highest slot is reused when its source is missing or blank. For example, filled
            // sources 1 and 2 give index 3, and no source keys at all give index 1.
            if (newArgs.containsKey(lastCopyFieldSourceKey) && StringUtils.isNotBlank(newArgs.get(lastCopyFieldSourceKey)))
                lastIndex++;

            newArgs.put(COPY_FIELD_SOURCE_PREFIX + lastIndex, SpecialCopySource.TRANSITION_COMMENT.toString());
            newArgs.put("field.copyFieldDestination" + lastIndex, SpecialCopyDestination.NEW_COMMENT.toString());
            newArgs.put("field.copyFieldMode" + lastIndex, CopyMode.OVERWRITE.toString());
        }

        return newArgs;
    }

    /**
     * Returns the largest numeric suffix among field.copyFieldSource keys, never below 1. Every
     * such key must end in a decimal integer, or parseInt throws NumberFormatException.
     */
    private int findLastCopyFieldSourceIndex(Map<String, ?> maps) {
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
