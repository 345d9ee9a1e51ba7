/*
 * Converts the arguments added to the create-linked-issue post function at version "2.12.0".
 * Precondition settings go through WorkflowParamsTransformUtil, and the target and current
 * issue-type and project keys go through ConfigurationUtil; all are merged after the original
 * arguments. On export, which key carries the target issue type or project depends on the chosen
 * mode. Import processes every candidate key for both.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

class CreateLinkedIssueParamsTransformSince2dot12dot0 implements PostFunctionParamConverter {

    /**
     * Keys describing the issue and project the function is configured from. All three are handled
     * on both export and import, whatever the target modes are.
     */
    private static final String CURRENT_ISSUE_TYPE_ID = "currentIssueTypeId";
    private static final String CURRENT_PROJECT_ID = "currentProjectId";
    private static final String CURRENT_PROJECT_TYPE = "currentProjectType";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CreateLinkedIssueParamsTransformSince2dot12dot0(
        ConfigurationUtil configurationUtil
    ) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForExport(args, exportContext);
        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValue(args, postFunctionArgs, "targetIssueType");
        // The mode picks the key. "SELECTED_ISSUE_TYPE" exports issueTypeId as an issue type, and
        // "DEFINED_BY_CF_SELECTION" exports targetIssueTypeDefinedByCfSelection as a field. Any
        // other value, or a missing key (where get returns null and equals is false), exports
        // neither.
        if ("SELECTED_ISSUE_TYPE".equals(args.get("targetIssueType"))) {
            configurationUtil.copyValueAndCollectExportRefForIssueType(args, postFunctionArgs, "issueTypeId", exportContext);
        } else if ("DEFINED_BY_CF_SELECTION".equals(args.get("targetIssueType"))) {
            configurationUtil.copyValueAndCollectExportRefForField(args, postFunctionArgs, "targetIssueTypeDefinedByCfSelection", exportContext);
        }
        // The current issue type and project are exported regardless of the branches above.
        configurationUtil.copyValueAndCollectExportRefForIssueType(args, postFunctionArgs, CURRENT_ISSUE_TYPE_ID, exportContext);
        configurationUtil.copyValueAndCollectExportRefForProject(args, postFunctionArgs, CURRENT_PROJECT_ID, exportContext);
        configurationUtil.copyValue(args, postFunctionArgs, CURRENT_PROJECT_TYPE);
        configurationUtil.copyValue(args, postFunctionArgs, "targetProjectType");
        // Projects follow the same pattern: "SELECTED_PROJECT" exports projectId as a project,
        // "DEFINED_BY_CF" exports targetProjectSelectedCustomField as a field, and anything else
        // exports neither. For example, with targetProjectType "DEFINED_BY_CF" and a projectId
        // still present in args, projectId is left out of postFunctionArgs.
        if ("SELECTED_PROJECT".equals(args.get("targetProjectType"))) {
            configurationUtil.copyValueAndCollectExportRefForProject(args, postFunctionArgs, "projectId", exportContext);
        } else if ("DEFINED_BY_CF".equals(args.get("targetProjectType"))) {
            configurationUtil.copyValueAndCollectExportRefForField(args, postFunctionArgs, "targetProjectSelectedCustomField", exportContext);
        }

        return configurationUtil.mergeArguments(
            args,
            preconditionArgs,
            postFunctionArgs
        );
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForImport(args, importContext);
        Map<String, String> postFunctionArgs = new HashMap<>();
        // Unlike export, there are no mode checks here. issueTypeId,
        // targetIssueTypeDefinedByCfSelection, projectId and targetProjectSelectedCustomField all
        // pass through the import calls, while the two mode keys are copied plainly.
        configurationUtil.copyValue(args, postFunctionArgs, "targetIssueType");
        configurationUtil.copyValueAndCollectImportRefForIssueType(args, postFunctionArgs, "issueTypeId", importContext);
        configurationUtil.copyValueAndCollectImportRefForField(args, postFunctionArgs, "targetIssueTypeDefinedByCfSelection", importContext);
        configurationUtil.copyValueAndCollectImportRefForIssueType(args, postFunctionArgs, CURRENT_ISSUE_TYPE_ID, importContext);
        configurationUtil.copyValueAndCollectImportRefForProject(args, postFunctionArgs, CURRENT_PROJECT_ID, importContext);
        configurationUtil.copyValue(args, postFunctionArgs, CURRENT_PROJECT_TYPE);
        configurationUtil.copyValueAndCollectImportRefForProject(args, postFunctionArgs, "projectId", importContext);
        configurationUtil.copyValue(args, postFunctionArgs, "targetProjectType");
        configurationUtil.copyValueAndCollectImportRefForField(args, postFunctionArgs, "targetProjectSelectedCustomField", importContext);
        return configurationUtil.mergeArguments(
            args,
            preconditionArgs,
            postFunctionArgs
        );
    }

    @Override
    public String getSinceVersion() {
        return "2.12.0";
    }
}
