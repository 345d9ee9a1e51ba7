/*
 * Describes the hidRolesList argument of the workflow class named by className as a list of
 * project roles.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for validator parameters for checking if a user
 * is in any of the selected roles
 *
 */
public class UserIsInAnyRolesCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public UserIsInAnyRolesCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                    String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// Roles are matched by name and split on @@, so Developers@@Administrators yields two role
    	// names to resolve.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasMultiValueArgument("hidRolesList").ofType(ArgumentType.PROJECT_ROLE).byName().withSeparator("@@");
    }
}
