/*
 * Routes the arguments of the create-linked-issue post function, matched through
 * POST_FUNCTION_CLASS_NAME, through five per-version converters. Export and import both pass the
 * arguments, the context and the one shared list to PostFunctionParamConverterEngine, which
 * produces the returned map.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverterEngine;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CreateLinkedIssueParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey as the key for this transform.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.CreateLinkedIssueFunction";

    private final List<PostFunctionParamConverter> workflowParamsTransform;

    public CreateLinkedIssueParamsTransform(
        ConfigurationUtil configurationUtil
    ) {
        // The order follows the version in each class name: 0, 2.1.0, 2.3.0, 2.12.0, 2.22.0. So
        // 2.12.0 sits after 2.3.0 by numeric order, not text order. The 2.3.0 converter is the
        // only one built without a ConfigurationUtil.
        this.workflowParamsTransform = Arrays.asList(
            new CreateLinkedIssueParamsTransformSince0(configurationUtil),
            new CreateLinkedIssueParamsTransformSince2dot1dot0(configurationUtil),
            new CreateLinkedIssueParamsTransformSince2dot3dot0(),
            new CreateLinkedIssueParamsTransformSince2dot12dot0(configurationUtil),
            new CreateLinkedIssueParamsTransformSince2dot22dot0(configurationUtil)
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
