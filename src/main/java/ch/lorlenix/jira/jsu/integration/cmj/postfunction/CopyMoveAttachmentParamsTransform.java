/*
 * Converts the settings of a copy/move-attachments post function for configuration export and
 * import. Every setting group, including the attachment-specific group, is converted by
 * WorkflowParamsTransformUtil, so this class only decides which groups apply and in what order
 * they are passed to ConfigurationUtil.mergeArguments together with the original args. A
 * JqlParseException from the util calls is rethrown as a RuntimeException.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public class CopyMoveAttachmentParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey as the key this transform is registered under.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "ch.lorlenix.jira.jsu.workflow.function.copymoveattachments.CopyMoveAttachmentsPostFunction";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CopyMoveAttachmentParamsTransform(ConfigurationUtil configurationUtil) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForExport(args, exportContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForExport(args, exportContext);
            Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForExport(args, exportContext);
            // Unlike the clear-field transform, the post-function-specific keys are converted by
            // the shared util rather than by a private method of this class.
            Map<String, String> copyAttachmentArgs = workflowParamsTransformUtil.transformCopyAttachmentArgumentsForExport(args, exportContext);
            // The original args come first, followed by the scope, precondition, run-as-user and
            // attachment maps, in the same order on import and export.
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, copyAttachmentArgs);
        } catch (JqlParseException e) {
            // Wrapping is needed because the interface methods declare no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForImport(args, importContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForImport(args, importContext);
            Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForImport(args, importContext);
            // Mirrors the export side, so a setting that is exported here is also converted back
            // on import.
            Map<String, String> copyAttachmentArgs = workflowParamsTransformUtil.transformCopyAttachmentArgumentsForImport(args, importContext);
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, copyAttachmentArgs);
        } catch (JqlParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConfigKey() {
        return POST_FUNCTION_CLASS_NAME;
    }

}
