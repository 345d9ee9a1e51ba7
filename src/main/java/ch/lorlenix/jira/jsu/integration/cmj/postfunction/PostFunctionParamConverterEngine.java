/*
 * Chooses and runs the version-gated converters for a post function's args. It reads the version
 * saved under jsuWorkflowParamsVersion and sorts the converters ascending by their since version.
 * It keeps those the saved version qualifies for and applies them in that order, so each converter
 * receives the previous one's output. Export and import use the same selection and differ only in
 * the method they call.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction;

import ch.lorlenix.jira.jsu.util.ComparableVersion;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PostFunctionParamConverterEngine {

    public static Map<String, String> applyConversionsForExport(Map<String, String> args, ExportContext exportContext, List<PostFunctionParamConverter> converters) {
        String paramsSavedUnderJsuVersion = WorkflowParamsUtil.getText("jsuWorkflowParamsVersion", args);
        List<PostFunctionParamConverter> shouldAppliedConverters = findPostFunctionParamConverter(converters, paramsSavedUnderJsuVersion);
        for (PostFunctionParamConverter converter : shouldAppliedConverters) {
            // The args variable is reassigned, so converters run as a chain rather than each
            // starting from the original map.
            args = converter.transformArgumentsForExport(args, exportContext);
        }
        return args;
    }

    public static Map<String, String> applyConversionsForImport(Map<String, String> args, ImportContext importContext, List<PostFunctionParamConverter> converters) {
        String paramsSavedUnderJsuVersion = WorkflowParamsUtil.getText("jsuWorkflowParamsVersion", args);
        List<PostFunctionParamConverter> shouldAppliedConverters = findPostFunctionParamConverter(converters, paramsSavedUnderJsuVersion);
        for (PostFunctionParamConverter converter : shouldAppliedConverters) {
            args = converter.transformArgumentsForImport(args, importContext);
        }
        return args;
    }

    private static List<PostFunctionParamConverter> findPostFunctionParamConverter(List<PostFunctionParamConverter> converters, String paramsSavedUnderJsuVersion) {
        // Sorting happens before filtering, so the application order follows the since version and
        // not the order in the caller's list.
        List<PostFunctionParamConverter> sortedConverters = sort(converters);
        return sortedConverters
                .stream()
                .filter(converter -> PostFunctionParamConverterEngine.shouldApplyConverter(paramsSavedUnderJsuVersion, converter))
                .collect(Collectors.toList());
    }

    public static List<PostFunctionParamConverter> sort(List<PostFunctionParamConverter> converters) {
        // Copies the list first, so the caller's list is not reordered. List.sort is stable, so
        // converters with equal versions keep their given order.
        List<PostFunctionParamConverter> sortedConverters = new ArrayList<>(converters);
        sortedConverters.sort((c1, c2) -> {
            ComparableVersion v1 = new ComparableVersion(c1.getSinceVersion());
            ComparableVersion v2 = new ComparableVersion(c2.getSinceVersion());
            return v1.compareTo(v2);
        });
        return sortedConverters;
    }

    public static boolean shouldApplyConverter(String paramsSavedUnderJsuVersionString, PostFunctionParamConverter converter) {
        if (StringUtils.isEmpty(paramsSavedUnderJsuVersionString)) {
            // When no version has been stored, every converter is applied.
            return true;
        }
        if (paramsSavedUnderJsuVersionString.endsWith("-SNAPSHOT")) {
            // Drops the suffix before parsing. For example, "2.5.0-SNAPSHOT" is compared as
            // "2.5.0".
            paramsSavedUnderJsuVersionString = paramsSavedUnderJsuVersionString.substring(0, paramsSavedUnderJsuVersionString.lastIndexOf("-SNAPSHOT"));
        }
        ComparableVersion savedVersion = new ComparableVersion(paramsSavedUnderJsuVersionString);
        String sinceVersionString = converter.getSinceVersion();
        if (StringUtils.isEmpty(sinceVersionString)) {
            // A converter with no since version is applied whatever the saved version is.
            return true;
        }
        ComparableVersion converterVersion = new ComparableVersion(sinceVersionString);

        // Applies the converter when its since version compares at or below the version the params
        // were saved under.
        return converterVersion.compareTo(savedVersion) <= 0;
    }

}
