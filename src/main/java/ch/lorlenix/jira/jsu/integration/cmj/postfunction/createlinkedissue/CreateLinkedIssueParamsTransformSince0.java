/*
 * Converts the arguments that the create-linked-issue post function has handled since version "0".
 * Each direction builds four maps from args: attachment-copy settings and two rounds of copy-field
 * settings from WorkflowParamsTransformUtil, then one map of post-function keys filled through
 * ConfigurationUtil. It merges them after the original arguments. Import repeats the export steps
 * in the same order, using the import context in place of the export context, so the two methods
 * stay parallel key by key.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

class CreateLinkedIssueParamsTransformSince0 implements PostFunctionParamConverter {

    /**
     * Keys of the post-function arguments handled here. The assign-to and transition-comment
     * values are copied plainly, while the other five each go through a context-aware call chosen
     * by the kind of object they name.
     */
    private static final String FIELD_ISSUE_ASSIGN_TO = "field.issueAssignTo";
    private static final String FIELD_COPY_TRANSITION_COMMENT = "field.copyTransitionComment";
    private static final String FIELD_ISSUE_TYPE_ID = "field.issueTypeId";
    private static final String FIELD_PROJECT_ID = "field.projectId";
    private static final String FIELD_LINKEND_CONFIG_ID = "field.linkEndConfigId";
    private static final String FIELD_ISSUE_PRIORITY_ID = "field.issuePriorityId";
    private static final String FIELD_ENABLING_CUSTOM_FIELD_ID = "field.enablingCustomFieldId";

    private final ConfigurationUtil configurationUtil;
    /**
     * Built from the same ConfigurationUtil, so both fields work off one utility instance.
     */
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CreateLinkedIssueParamsTransformSince0(
        ConfigurationUtil configurationUtil
    ) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> copyAttachmentArgs = workflowParamsTransformUtil.transformCopyAttachmentArgumentsForExport(args, exportContext);
        Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForExport(args, exportContext);
        // A second copy-field pass over the same args, this time given the "originIssue_"
        // argument. It is kept in its own map, so its entries cannot replace those of the first
        // pass before the merge.
        Map<String, String> copyFieldOriginIssueArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForExport(args, "originIssue_", exportContext);
        // Gathers the seven keys named by the constants above.
        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValue(args, postFunctionArgs, FIELD_ISSUE_ASSIGN_TO);
        configurationUtil.copyValue(args, postFunctionArgs, FIELD_COPY_TRANSITION_COMMENT);
        // Issue type, project, link end, priority and custom field each get the call for their own
        // kind and are passed the export context.
        configurationUtil.copyValueAndCollectExportRefForIssueType(args, postFunctionArgs, FIELD_ISSUE_TYPE_ID, exportContext);
        configurationUtil.copyValueAndCollectExportRefForProject(args, postFunctionArgs, FIELD_PROJECT_ID, exportContext);
        configurationUtil.copyValueAndCollectExportRefForLinkEnd(args, postFunctionArgs, FIELD_LINKEND_CONFIG_ID, exportContext);
        configurationUtil.copyValueAndCollectExportRefForPriority(args, postFunctionArgs, FIELD_ISSUE_PRIORITY_ID, exportContext);
        configurationUtil.copyValueAndCollectExportRefForField(args, postFunctionArgs, FIELD_ENABLING_CUSTOM_FIELD_ID, exportContext);

        // Merge order is: original args, attachment, copy-field, origin-issue copy-field, then the
        // post-function keys. Import uses the same order.
        return configurationUtil.mergeArguments(
            args,
            copyAttachmentArgs,
            copyFieldArgs,
            copyFieldOriginIssueArgs,
            postFunctionArgs
        );
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> copyAttachmentArgs = workflowParamsTransformUtil.transformCopyAttachmentArgumentsForImport(args, importContext);
        Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForImport(args, importContext);
        Map<String, String> copyFieldOriginIssueArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForImport(args, "originIssue_", importContext);
        Map<String, String> postFunctionArgs = new HashMap<>();
        configurationUtil.copyValue(args, postFunctionArgs, FIELD_ISSUE_ASSIGN_TO);
        configurationUtil.copyValue(args, postFunctionArgs, FIELD_COPY_TRANSITION_COMMENT);
        // The same typed calls as on export, with the import context, in the same order.
        configurationUtil.copyValueAndCollectImportRefForIssueType(args, postFunctionArgs, FIELD_ISSUE_TYPE_ID, importContext);
        configurationUtil.copyValueAndCollectImportRefForProject(args, postFunctionArgs, FIELD_PROJECT_ID, importContext);
        configurationUtil.copyValueAndCollectImportRefForLinkEnd(args, postFunctionArgs, FIELD_LINKEND_CONFIG_ID, importContext);
        configurationUtil.copyValueAndCollectImportRefForPriority(args, postFunctionArgs, FIELD_ISSUE_PRIORITY_ID, importContext);
        configurationUtil.copyValueAndCollectImportRefForField(args, postFunctionArgs, FIELD_ENABLING_CUSTOM_FIELD_ID, importContext);

        return configurationUtil.mergeArguments(
            args,
            copyAttachmentArgs,
            copyFieldArgs,
            copyFieldOriginIssueArgs,
            postFunctionArgs
        );
    }

    @Override
    public String getSinceVersion() {
        // Reported as "0", matching the first entry of the list in
        // CreateLinkedIssueParamsTransform.
        return "0";
    }
}
