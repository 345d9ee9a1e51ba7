/*
 * Declares the two date field arguments of a window date check for the one workflow check class
 * named in the constructor, so the handler treats each value as a field reference by id.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.botronsoft.cmj.spitools.dsl.ArgumentType;
import com.botronsoft.cmj.spitools.dsl.SingleValueArgumentDescriptor;

public class WindowDateCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {

  /**
   * Used only for its getArgumentDescriptor call.
   */
  private JsuWorkflowCheckHandler workflowParticipantHandler;
  private String className;

  public WindowDateCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler, String className) {
    this.workflowParticipantHandler = workflowParticipantHandler;
    this.className = className;
  }

  @Override
  public void describeArguments() {
    ((SingleValueArgumentDescriptor) ((SingleValueArgumentDescriptor) ((SingleValueArgumentDescriptor) workflowParticipantHandler.getArgumentDescriptor(className)
                              .hasSingleValueArgument("date1Selected").ofType(ArgumentType.FIELD)).byId()).and()
                              .hasSingleValueArgument("date2Selected").ofType(ArgumentType.FIELD)).byId();
  }

}
