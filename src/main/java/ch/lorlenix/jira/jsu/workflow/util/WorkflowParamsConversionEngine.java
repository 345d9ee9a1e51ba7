package ch.lorlenix.jira.jsu.workflow.util;

import ch.lorlenix.jira.jsu.util.ComparableVersion;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Upgrades saved workflow params by running each converter that is newer than the JSU version the
 * params were saved under.
 */
public class WorkflowParamsConversionEngine {

    /**
     * Applies all specified {@link WorkflowParamsConverter} to the specified {@code args}.
     *
     * @param args       the args to apply the conversions to.
     * @param converters the list of converters to apply.
     * @return the args with possibly converted parameters.
     */
    public static Map<String, String> applyConversions(Map<String, ?> args, List<WorkflowParamsConverter> converters) {
        return applyConversions(args, converters.toArray(new WorkflowParamsConverter[0]));
    }


    /**
     * Applies all specified {@link WorkflowParamsConverter} to the specified {@code args}.
     *
     * @param args       the args to apply the conversions to.
     * @param converters the converters to apply.
     * @return the args with possibly converted parameters.
     */
    public static Map<String, String> applyConversions(Map<String, ?> args, WorkflowParamsConverter... converters) {
        // Sorted by since version in ascending order, so older conversions run first and each
        // converter gets the output of the one before.
        List<WorkflowParamsConverter> sortedConverters = sort(converters);

        // Check the version under which the params were last saved to potentially skip conversions.
        String paramsSavedUnderJsuVersion = WorkflowParamsUtil.getText("jsuWorkflowParamsVersion",
                args);

        // Converters always work on String values. The result of one converter is the input to the
        // next.
        Map<String, String> convertedArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);
        for (WorkflowParamsConverter converter : sortedConverters) {
            if (shouldApplyConverter(paramsSavedUnderJsuVersion, converter))
                convertedArgs = converter.convertSavedParams(convertedArgs);
        }

        return convertedArgs;
    }

    private static List<WorkflowParamsConverter> sort(WorkflowParamsConverter... converters) {
        // Arrays.asList wraps the varargs array, so sorting also reorders an array the caller
        // passed in directly. The List overload passes a fresh copy.
        List<WorkflowParamsConverter> sortedConverters = Arrays.asList(converters);
        sortedConverters.sort((c1, c2) -> {
            ComparableVersion v1 = new ComparableVersion(c1.getSinceVersion());
            ComparableVersion v2 = new ComparableVersion(c2.getSinceVersion());
            return v1.compareTo(v2);
        });
        return sortedConverters;
    }

    public static boolean shouldApplyConverter(String paramsSavedUnderJsuVersionString, WorkflowParamsConverter converter) {
        // Params with no saved version get every converter.
        if (StringUtils.isEmpty(paramsSavedUnderJsuVersionString)) return true;

        // For -SNAPSHOT versions the corresponding release version is considered.
        if (paramsSavedUnderJsuVersionString.endsWith("-SNAPSHOT"))
            paramsSavedUnderJsuVersionString = paramsSavedUnderJsuVersionString.substring(0, paramsSavedUnderJsuVersionString.lastIndexOf("-SNAPSHOT"));

        ComparableVersion savedVersion = new ComparableVersion(paramsSavedUnderJsuVersionString);

        String sinceVersionString = converter.getSinceVersion();

        // This check only runs when assertions are enabled.
        assert StringUtils.isNotEmpty(sinceVersionString);
        ComparableVersion converterVersion = new ComparableVersion(sinceVersionString);

        // Apply the converter only if it was introduced later than the version under which the params were last saved.
        return converterVersion.compareTo(savedVersion) > 0;
    }

}
