/*
 * Converts the run-as-user arguments of the linked-transition post function on top of the earlier
 * steps, reporting version 2.13.0. In each direction, WorkflowParamsTransformUtil builds a map
 * from args. ConfigurationUtil then adds the user key to that same map, and the map is merged with
 * args.
 */
package ch.lorlenix.jira.jsu.integration.cmj.postfunction.linkedtransition;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransformUtil;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.PostFunctionParamConverter;
import ch.lorlenix.jira.jsu.workflow.function.linkedtransition.LinkedTransitionFunctionPluginFactory;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.Map;

/**
 * Step for 2.13.0 that converts only the run-as-user arguments, among them the user the linked
 * transition is performed as. Every other argument is left to the merge with args.
 */
public class LinkedTransitionParamsTransformSince2dot13dot0 implements PostFunctionParamConverter {

    /**
     * Key formed from the factory's PERFORM_TRANSITION_AS_USER_PREFIX followed by "-user";
     * changing the prefix in the factory changes the key read here.
     */
    private static final String PERFORM_TRANSITION_AS_USER = LinkedTransitionFunctionPluginFactory.PERFORM_TRANSITION_AS_USER_PREFIX + "-user";

    private final ConfigurationUtil configurationUtil;
    private final WorkflowParamsTransformUtil workflowParamsTransformUtil;

    public LinkedTransitionParamsTransformSince2dot13dot0(ConfigurationUtil conf) {
        configurationUtil = conf;
        workflowParamsTransformUtil = new WorkflowParamsTransformUtil(configurationUtil);
    }

    @Override
    public Map<String, String> transformArgumentsForExport(Map<String, String> args, ExportContext exportContext) {
        Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForExport(args, exportContext);
        // The user value goes into runAsUserArgs itself rather than into a separate map, so one
        // merge call carries both the util's output and this key.
        configurationUtil.copyValueAndCollectExportRefForUser(args, runAsUserArgs, PERFORM_TRANSITION_AS_USER, exportContext);
        return configurationUtil.mergeArguments(args, runAsUserArgs);
    }

    @Override
    public Map<String, String> transformArgumentsForImport(Map<String, String> args, ImportContext importContext) {
        Map<String, String> runAsUserArgs = workflowParamsTransformUtil.transformRunAsUserArgumentsForImport(args, importContext);
        // Same shape as export, using the import variants of both calls.
        configurationUtil.copyValueAndCollectImportRefForUser(args, runAsUserArgs, PERFORM_TRANSITION_AS_USER, importContext);
        return configurationUtil.mergeArguments(args, runAsUserArgs);
    }

    @Override
    public String getSinceVersion() {
        return "2.13.0";
    }
}
