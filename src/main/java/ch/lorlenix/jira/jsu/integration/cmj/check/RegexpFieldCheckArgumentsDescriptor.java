/*
 * Describes one argument, fieldSelected, for the workflow class named by className, as a field
 * referenced by id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for regular expression condition parameters
 *
 */
public class RegexpFieldCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    /**
     * Workflow class name passed to getArgumentDescriptor.
     */
    private String className;

    public RegexpFieldCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                               String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// Only the single fieldSelected value is typed here; it is resolved as a field id, not a
    	// name.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("fieldSelected").ofType(ArgumentType.FIELD).byId();
    }
}
