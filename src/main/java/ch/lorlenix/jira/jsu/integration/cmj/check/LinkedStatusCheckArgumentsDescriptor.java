/*
 * Describes the field and status arguments of one workflow class through the argument DSL. The
 * linkEnd argument instead passes through the unhandled-argument hooks, which call the
 * ConfigurationUtil link-end helpers for that class only. Any other class or argument name that
 * reaches the hooks is returned unchanged.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for linked issue status condition parameters
 *
 */
public class LinkedStatusCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
	/**
	 * Not declared in describeArguments, so it is transformed only by the two hooks below.
	 */
	private static final String LINK_END = "linkEnd";

	private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public LinkedStatusCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
        // field is a single field id; status is a list of status ids joined by @@, so 1@@3 names
        // two statuses.
        workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("field").ofType(ArgumentType.FIELD).byId()
                .and().hasMultiValueArgument("status").ofType(ArgumentType.STATUS).byId()
                .withSeparator("@@");
    }

    @Override
	public String transformUnhandledArgumentForExport(String className, String argName, String argValue,
													  ExportContext exportContext) {
		// Both the class name and the argument name must match; a linkEnd argument of another
		// workflow class is left as is.
		if (this.className.equals(className) && LINK_END.equals(argName)) {
			return workflowParticipantHandler.getConfigurationUtil().prepareLinkEndForExport(argValue, exportContext);
		}
		return argValue;
	}

	@Override
	public String transformUnhandledArgumentForImport(String className, String argName, String argValue,
													  ImportContext importContext) {
		// Replaces argValue with the result of prepareLinkEndForImport, but only for this class's
		// linkEnd.
		if (this.className.equals(className) && LINK_END.equals(argName)) {
			return workflowParticipantHandler.getConfigurationUtil().prepareLinkEndForImport(argValue, importContext);
		}
		return argValue;
	}

}
