/*
 * Registers one argument for the workflow class named by className: dateFieldSelected, a field
 * referenced by id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for date expression compare condition parameters
 *
 */
public class DateExpressionCompareCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    /**
     * Supplies the argument descriptor builder through getArgumentDescriptor.
     */
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    /**
     * Workflow class name whose arguments are described; set once by the constructor.
     */
    private String className;

    public DateExpressionCompareCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                               String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("dateFieldSelected").ofType(ArgumentType.FIELD).byId();
    }
}
