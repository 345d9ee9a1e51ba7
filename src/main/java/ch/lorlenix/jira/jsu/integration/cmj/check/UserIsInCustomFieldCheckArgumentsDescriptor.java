/*
 * Describes the fieldsList argument of the workflow class named by className as one field id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for validator parameters for checking if a user is in
 * the selected custom field
 *
 */
public class UserIsInCustomFieldCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public UserIsInCustomFieldCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                       String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// Despite its list-style name, fieldsList is declared single-valued, so no separator is
    	// applied and the whole value is read as one field id.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("fieldsList").ofType(ArgumentType.FIELD).byId();
    }
}
