/*
 * Base converter for the linked-transition arguments, reporting version "0". Each direction first
 * hands args to WorkflowParamsTransformUtil for the copy-field arguments. It then fills a second
 * map key by key through ConfigurationUtil, using the reference-collecting variants for the
 * resolution, status and link-end values and plain copies for the rest. The three maps are merged
 * into the result.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.linkedtransition;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

public class LinkedTransitionParamsTransformSince0 implements PostFunctionParamConverter {

    private static final String STATUS = "status";
    /**
     * Copied into postFunctionArgs on export only; the import path has no step for this key.
     */
    private static final String WORKFLOW_NAME = "workflowName-textValue";

    /**
     * The textValue argument goes through the resolution variants in both directions.
     */
    private static final String TEXT_VALUE = "textValue";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public LinkedTransitionParamsTransformSince0(ConfigurationUtil conf) {
        configurationUtil = conf;
        workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForExport(args, exportContext);

        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValueAndCollectExportRefForResolution(args, postFunctionArgs, TEXT_VALUE, exportContext);
        configurationUtil.copyValueAndCollectExportRefForStatuses(args, postFunctionArgs, STATUS, exportContext);
        // linkEnd is first copied plainly and then passed again to the link-end variant, with the
        // same key and the same target map.
        configurationUtil.copyValue(args, postFunctionArgs, "linkEnd");
        configurationUtil.copyValueAndCollectExportRefForLinkEnd(args, postFunctionArgs, "linkEnd", exportContext);
        configurationUtil.copyValue(args, postFunctionArgs, "integerValue");
        configurationUtil.copyValue(args, postFunctionArgs, "booleanValue");
        configurationUtil.copyValue(args, postFunctionArgs, WORKFLOW_NAME);
        // The maps are merged in the order args, copy-field args, then this method's own map.
        return configurationUtil.mergeArguments(args, copyFieldArgs, postFunctionArgs);
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForImport(args, importContext);

        Map<String, String> postFunctionArgs = new HashMap<>();
        // Import mirrors export step for step, using the import variant of each call, except that
        // WORKFLOW_NAME is not copied.
        configurationUtil.copyValueAndCollectImportRefForResolution(args, postFunctionArgs, TEXT_VALUE, importContext);
        configurationUtil.copyValueAndCollectImportRefForStatuses(args, postFunctionArgs, STATUS, importContext);
        configurationUtil.copyValue(args, postFunctionArgs, "linkEnd");
        configurationUtil.copyValueAndCollectImportRefForLinkEnd(args, postFunctionArgs, "linkEnd", importContext);
        configurationUtil.copyValue(args, postFunctionArgs, "integerValue");
        configurationUtil.copyValue(args, postFunctionArgs, "booleanValue");
        return configurationUtil.mergeArguments(args, copyFieldArgs, postFunctionArgs);
    }

    @Override
    public String getSinceVersion() {
        return "0";
    }
}
