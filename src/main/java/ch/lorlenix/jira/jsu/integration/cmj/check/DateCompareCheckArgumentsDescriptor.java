/*
 * Declares two single-value arguments, date1Selected and date2Selected, for the workflow class
 * named by className, each holding a field id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;

/**
 * Contains the descriptor for date compare condition parameters
 *
 */
public class DateCompareCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    public DateCompareCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                               String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
    	// The and() call returns to the descriptor builder, so the second argument is added for
    	// the same class; both are typed FIELD and matched by id.
    	workflowParticipantHandler.getArgumentDescriptor(className)
                .hasSingleValueArgument("date1Selected").ofType(ArgumentType.FIELD).byId().and()
                .hasSingleValueArgument("date2Selected").ofType(ArgumentType.FIELD).byId();
    }
}
