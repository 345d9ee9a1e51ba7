/*
 * Describes the userKeys argument of the workflow class named by className as a list of users.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for validator parameters for checking if a user
 * is any of the selected users
 *
 */
public class UserIsInAnyUsersCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public UserIsInAnyUsersCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                    String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// Entries are split on @@ and resolved by id, not by name, so key1@@key2 gives two user
    	// ids.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasMultiValueArgument("userKeys").ofType(ArgumentType.USER).byId().withSeparator("@@");
    }
}
