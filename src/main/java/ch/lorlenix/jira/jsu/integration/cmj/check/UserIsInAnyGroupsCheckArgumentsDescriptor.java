/*
 * Describes the hidGroupsList argument of the workflow class named by className as a list of
 * groups.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for validator parameters for checking if a user
 * is in any of the selected groups
 *
 */
public class UserIsInAnyGroupsCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public UserIsInAnyGroupsCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                                     String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// Groups are matched by name, not id, and split on @@, so developers@@testers names two
    	// groups.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasMultiValueArgument("hidGroupsList").ofType(ArgumentType.GROUP).byName().withSeparator("@@");
    }
}
