/*
 * Entry point for the arguments of the linked-transition post function. It is keyed by that
 * function's class name and runs a fixed list of versioned converters through
 * PostFunctionParamConverterEngine for both export and import. All three converters receive the
 * same ConfigurationUtil.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.linkedtransition;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverterEngine;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LinkedTransitionParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey; it names the post function class that these arguments belong to.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "ch.lorlenix.jira.jsu.workflow.function.linkedtransition.LinkedTransitionFunction";

    private final List<PostFunctionParamConverter> workflowParamsTransform;

    public LinkedTransitionParamsTransform(ConfigurationUtil configurationUtil) {
        // The list is built once, in the order Since0, 2.1.0, 2.13.0, and passed unchanged to the
        // engine on every call; Arrays.asList makes it fixed-size.
        workflowParamsTransform = Arrays.asList(
                new LinkedTransitionParamsTransformSince0(configurationUtil),
                new LinkedTransitionParamsTransformSince2dot1dot0(configurationUtil),
                new LinkedTransitionParamsTransformSince2dot13dot0(configurationUtil));
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        return PostFunctionParamConverterEngine.applyConversionsForExport(args, exportContext, workflowParamsTransform);
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        return PostFunctionParamConverterEngine.applyConversionsForImport(args, importContext, workflowParamsTransform);
    }

    @Override
    public String getConfigKey() {
        return POST_FUNCTION_CLASS_NAME;
    }
}
