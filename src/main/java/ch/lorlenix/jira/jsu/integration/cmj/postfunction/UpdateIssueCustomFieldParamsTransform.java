/*
 * Converts the settings of an update-custom-field post function for configuration export and
 * import. Scope, precondition and run-as-user settings go to WorkflowParamsTransformUtil. A
 * private method converts the post function's own three keys, and ConfigurationUtil.mergeArguments
 * combines all the partial maps with the original args. A JqlParseException is rethrown unchecked.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

public class UpdateIssueCustomFieldParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey as the key this transform is registered under.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "com.googlecode.valbezo.workflow.function.UpdateIssueCustomFieldPostFunction";

    /**
     * Key of the field reference. It is the only one of the three keys that gets export and import
     * reference handling.
     */
    public final String FIELD_ID = "field.name";
    /**
     * Key of the value to write. It is copied without any reference handling.
     */
    public final String FIELD_VALUE = "field.value";
    /**
     * Key of the append setting. It is copied the same way as the value.
     */
    public final String APPEND_VALUE = "append.value";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;


    public UpdateIssueCustomFieldParamsTransform(ConfigurationUtil configurationUtil) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForExport(args, exportContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForExport(args, exportContext);
            Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForExport(args, exportContext);
            Map<String, String> postFunctionArgs = transformPostFunctionArgumentsForExport(args, exportContext);
            // The merge receives the original args and the four partial maps in the same order on
            // both export and import.
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, postFunctionArgs);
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
            Map<String, String> postFunctionArgs = transformPostFunctionArgumentsForImport(args, importContext);
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, postFunctionArgs);
        } catch (JqlParseException e) {
            // On import, the trace is printed to standard error before the exception is wrapped.
            // The export path does not print it.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConfigKey() {
        return POST_FUNCTION_CLASS_NAME;
    }

    private Map<String, String> transformPostFunctionArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> result = new HashMap<>();
        // Only the field key gets reference collection, because the export context is passed only
        // to this call.
        configurationUtil.copyValueAndCollectExportRefForField(args, result, FIELD_ID, exportContext);
        // copyValue takes no context, so it cannot record a reference for this key.
        configurationUtil.copyValue(args, result, FIELD_VALUE);
        configurationUtil.copyValue(args, result, APPEND_VALUE);
        return result;
    }

    private Map<String, String> transformPostFunctionArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> result = new HashMap<>();
        // The field reference is converted through the import context, mirroring the export side.
        configurationUtil.copyValueAndCollectImportRefForField(args, result, FIELD_ID, importContext);
        // As on export, the value and append keys are copied without any context.
        configurationUtil.copyValue(args, result, FIELD_VALUE);
        configurationUtil.copyValue(args, result, APPEND_VALUE);
        return result;
    }

}
