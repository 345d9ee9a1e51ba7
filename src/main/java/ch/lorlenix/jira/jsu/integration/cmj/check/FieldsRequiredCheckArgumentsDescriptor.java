/*
 * Describes the hidFieldsList argument of the workflow class named by className as a list of field
 * ids.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for required field condition parameters
 *
 */
public class FieldsRequiredCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public FieldsRequiredCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                  String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// The value is split on the two-character separator @@, so customfield_10000@@summary
    	// names two fields, each resolved by id.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasMultiValueArgument("hidFieldsList").ofType(ArgumentType.FIELD).byId().withSeparator("@@");
    }
}
