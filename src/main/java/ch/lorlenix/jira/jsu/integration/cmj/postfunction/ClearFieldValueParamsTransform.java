/*
 * Converts the settings of a clear-field-value post function for configuration export and import.
 * Scope, precondition and run-as-user settings are handed to WorkflowParamsTransformUtil, while
 * this class converts the numbered field keys itself. The original args and the four partial maps
 * then go to ConfigurationUtil.mergeArguments, which builds the result. Any JqlParseException from
 * these calls is rethrown unchecked.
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

public class ClearFieldValueParamsTransform implements WorkflowParamsTransform {

    /**
     * Returned by getConfigKey as the key this transform is registered under.
     */
    public static final String POST_FUNCTION_CLASS_NAME = "com.googlecode.valbezo.workflow.function.ClearFieldValuePostFunction";

    /**
     * Base of the field keys: the first row uses the bare prefix, and later rows append their
     * index.
     */
    private static final String FIELD_PREFIX = "field";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public ClearFieldValueParamsTransform(ConfigurationUtil configurationUtil) {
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
            // Each partial map holds only the keys its step converted; args is passed as well so
            // that keys no step handles still reach the merge.
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, postFunctionArgs);
        } catch (JqlParseException e) {
            // The interface methods declare no checked exceptions, so the parse failure has to be
            // wrapped to leave this method.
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
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getConfigKey() {
        return POST_FUNCTION_CLASS_NAME;
    }

    private Map<String, String> transformPostFunctionArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> result = new HashMap<>();

        // Walks field, field2, field3 and so on, stopping at the first key that is absent or
        // mapped to an empty string. With {field=a, field2="", field3=c}, only field is converted.
        // A key that is present with a null value does not stop the loop.
        for (int i = 1; args.containsKey(getFieldId(i)) && !"".equals(args.get(getFieldId(i))); i++) {
            // ConfigurationUtil copies this key's value into result and records the export
            // reference for it through the context.
            configurationUtil.copyValueAndCollectExportRefForField(args, result, getFieldId(i), exportContext);
        }

        return result;
    }

    private Map<String, String> transformPostFunctionArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> result = new HashMap<>();

        // Uses the same stopping rule as export, so a stored gap ends the rows on both sides.
        for (int i = 1; args.containsKey(getFieldId(i)) && !"".equals(args.get(getFieldId(i))); i++) {
            configurationUtil.copyValueAndCollectImportRefForField(args, result, getFieldId(i), importContext);
        }

        return result;
    }

    private static String getFieldId(int rowIndex) {
        // A rowIndex of 1 gives "field", 2 gives "field2", and 3 gives "field3".
        return FIELD_PREFIX + (rowIndex > 1 ? rowIndex : "");
    }

}
