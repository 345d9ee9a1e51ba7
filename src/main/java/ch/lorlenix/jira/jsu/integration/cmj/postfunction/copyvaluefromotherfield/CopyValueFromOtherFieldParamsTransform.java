/*
 * Routes the workflow arguments of one post function, identified by POST_FUNCTION_CLASS_NAME,
 * through a fixed list of per-version converters. Export and import both hand the arguments, the
 * context and the same list to PostFunctionParamConverterEngine, which builds the returned map.
 * This class adds no conversion of its own.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverterEngine;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CopyValueFromOtherFieldParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey as the key this transform answers to.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "com.googlecode.valbezo.workflow.function.CopyValueFromOtherFieldPostFunction";

    private final List<PostFunctionParamConverter> workflowParamsTransform;

    public CopyValueFromOtherFieldParamsTransform(ConfigurationUtil configurationUtil) {
        // Built once per instance and shared by export and import. The entries appear in the order
        // of the versions they report, "0" then "2.1.0".
        this.workflowParamsTransform = Arrays.asList(
            new CopyValueFromOtherFieldParamsTransformSince0(configurationUtil),
            new CopyValueFromOtherFieldParamsTransformSince2dot1dot0(configurationUtil)
        );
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
