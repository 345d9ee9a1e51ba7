/*
 * Converts the arguments added to the copy-value post function at version "2.1.0".
 * WorkflowParamsTransformUtil rewrites the scope, precondition, run-as-user and copy-field
 * settings, each into its own map, and ConfigurationUtil merges the original arguments with those
 * four maps. Export and import mirror each other step for step, and both turn a JqlParseException
 * from the helper calls into a RuntimeException.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public class CopyValueFromOtherFieldParamsTransformSince2dot1dot0 implements PostFunctionParamConverter {

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CopyValueFromOtherFieldParamsTransformSince2dot1dot0(ConfigurationUtil configurationUtil) {
        this.configurationUtil = configurationUtil;
        // The helper is built from the same ConfigurationUtil that was passed in, so both fields
        // used below work off one utility instance.
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        try {
            // The four helper calls each read from args independently. Their results are combined
            // only in the merge, in the order scope, precondition, run-as-user, copy-field.
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForExport(args, exportContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForExport(args, exportContext);
            Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForExport(args, exportContext);
            Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForExport(args, exportContext);

            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, copyFieldArgs);
        } catch (JqlParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForImport(args, importContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForImport(args, importContext);
            Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForImport(args, importContext);
            Map<String, String> copyFieldArgs = workflowParamsTransformUtil.transformCopyFieldArgumentsForImport(args, importContext);

            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs, runAsUserArgs, copyFieldArgs);
        } catch (JqlParseException e) {
            // On import the stack trace is also printed before the same wrapping.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getSinceVersion() {
        return "2.1.0";
    }
}
