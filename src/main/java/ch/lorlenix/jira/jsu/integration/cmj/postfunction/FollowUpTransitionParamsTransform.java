/*
 * Converts the settings of a follow-up-transition post function for configuration export and
 * import. Only the run-as-user settings are converted, through WorkflowParamsTransformUtil, and
 * the result is merged with the original args by ConfigurationUtil.mergeArguments. None of the
 * calls used here declare JqlParseException, so there is no try block.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

public class FollowUpTransitionParamsTransform implements WorkflowParamsTransform {

    public static final String POST_FUNCTION_CLASS_NAME = "ch.lorlenix.jira.jsu.workflow.function.followuptransition.FollowUpTransitionFunction";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public FollowUpTransitionParamsTransform(ConfigurationUtil configurationUtil) {
        this.configurationUtil = configurationUtil;
        this.workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        // Run-as-user is the only group converted, so scope and precondition keys in args are
        // merged only as they stand in args.
        Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForExport(args, exportContext);
        // Only two maps are merged here, the original args and the converted run-as-user keys.
        return configurationUtil.mergeArguments(args, runAsUserArgs);
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        // Mirrors export, so the same single group is converted on import.
        Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForImport(args, importContext);
        return configurationUtil.mergeArguments(args, runAsUserArgs);
    }

    @Override
    public String getConfigKey() {
        return POST_FUNCTION_CLASS_NAME;
    }

}
