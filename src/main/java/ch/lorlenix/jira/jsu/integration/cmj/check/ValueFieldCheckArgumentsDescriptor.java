/*
 * Describes fieldsList for the workflow class named by className as a single field referenced by
 * id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for validator parameters for checking if a field has a certain value.
 *
 */
public class ValueFieldCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public ValueFieldCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                              String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// fieldsList is single-valued with no separator, so the whole value is resolved as one
    	// field id.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("fieldsList").ofType(ArgumentType.FIELD).byId();
    }
}
