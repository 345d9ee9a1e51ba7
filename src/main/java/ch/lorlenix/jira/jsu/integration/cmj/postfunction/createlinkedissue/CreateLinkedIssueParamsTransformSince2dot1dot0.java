/*
 * Converts the arguments added to the create-linked-issue post function at version "2.1.0". Scope
 * settings go through WorkflowParamsTransformUtil and the user that issues are created as goes
 * through ConfigurationUtil, and both are merged with the original arguments. Both directions wrap
 * a JqlParseException from the scope step in a RuntimeException.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

class CreateLinkedIssueParamsTransformSince2dot1dot0 implements PostFunctionParamConverter {

    /**
     * Key holding the user the linked issue is created as. It is passed with the context through
     * the user-specific call rather than copied plainly.
     */
    private static final String CREATE_ISSUE_AS_USER = "createIssueAsUser-user";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public CreateLinkedIssueParamsTransformSince2dot1dot0(
        ConfigurationUtil configurationUtil
    ) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        try {
            // Scope conversion runs first, so a JqlParseException there is thrown before the user
            // key is read.
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForExport(args, exportContext);
            Map<String, String> postFunctionArgs = new HashMap<>();
            // Only this one key is gathered into postFunctionArgs.
            configurationUtil.copyValueAndCollectExportRefForUser(args, postFunctionArgs, CREATE_ISSUE_AS_USER, exportContext);

            return configurationUtil.mergeArguments(
                args,
                args,
                scopeArgs,
                postFunctionArgs
            );
        } catch (JqlParseException e) {
            // The parse failure becomes the cause of an unchecked exception, so the export returns
            // no partial result.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        try {
            Map<String, String> scopeArgs = workflowParamsTransformUtil.transformScopeArgumentsForImport(args, importContext);
            Map<String, String> postFunctionArgs = new HashMap<>();
            configurationUtil.copyValueAndCollectImportRefForUser(args, postFunctionArgs, CREATE_ISSUE_AS_USER, importContext);

            return configurationUtil.mergeArguments(
                args,
                args,
                scopeArgs,
                postFunctionArgs
            );
        } catch (JqlParseException e) {
            // The same wrapping on import, without the stack-trace printing that the copy-value
            // converter does.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getSinceVersion() {
        return "2.1.0";
    }
}
