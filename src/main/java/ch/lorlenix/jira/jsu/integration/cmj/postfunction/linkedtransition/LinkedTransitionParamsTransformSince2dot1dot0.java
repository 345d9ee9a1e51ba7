/*
 * Converts the precondition and scope arguments of the linked-transition post function, reporting
 * version 2.1.0. Both directions delegate to WorkflowParamsTransformUtil and merge args, scope
 * args and precondition args in that order. The checked JqlParseException that the util can throw
 * is rewrapped as a RuntimeException, so a JQL value that fails to parse ends the conversion.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.linkedtransition;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public class LinkedTransitionParamsTransformSince2dot1dot0 implements PostFunctionParamConverter {

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public LinkedTransitionParamsTransformSince2dot1dot0(ConfigurationUtil conf) {
        configurationUtil = conf;
        workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        try {
            // Export computes precondition args before scope args and import does the reverse, but
            // both pass them to the merge in the same order.
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForExport(args, exportContext);
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForExport(args, exportContext);
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs);
        } catch (JqlParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForImport(args, importContext);
            Map<String, String> preconditionArgs = workflowParamsTransformUtil.transformPreconditionArgumentsForImport(args, importContext);
            // Because the merge order matches export, any key clash between the scope and
            // precondition maps is settled the same way in both directions.
            return configurationUtil.mergeArguments(args, scopeArgs, preconditionArgs);
        } catch (JqlParseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getSinceVersion() {
        return "2.1.0";
    }
}
