package ch.lorlenix.jira.jsu.workflow.util;

import java.util.Map;

/**
 * Interface for workflow param converters. Each time a set of
 * {@link WorkflowParamsConverter}s have to be applied, it is enough to call
 * {@link WorkflowParamsConversionEngine#applyConversions(java.util.Map, java.util.List)}.
 *
 * @see WorkflowParamsConversionEngine
 */
public interface WorkflowParamsConverter {

    /**
     * @param params the parameters to convert.
     * @return the converted parameters.
     */
    Map<String, String> convertSavedParams(Map<String, ?> params);

    /**
     * @return the version under which the converter was introduced.
     */
    String getSinceVersion();

}
