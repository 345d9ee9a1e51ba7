/*
 * Connects the argument handling of the plugin's workflow conditions, precondition functions and
 * validators to the base participant handler. describeArguments builds one
 * WorkflowCheckArgumentsDescriptor per check class and lets each one declare its arguments through
 * getArgumentDescriptor. The same list then serves the two transform hooks, which pass each
 * unhandled argument through every descriptor in turn. A ConfigurationUtil built from the injected
 * Jira managers is kept here and exposed through getConfigurationUtil.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.check.DateCompareCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.DateExpressionCompareCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.FieldsRequiredCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.JqlCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.LinkedStatusCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.RegexpFieldCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.UserIsInAnyGroupsCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.UserIsInAnyRolesCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.UserIsInAnyUsersCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.UserIsInCustomFieldCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.ValueFieldCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.WindowDateCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.integration.cmj.check.WorkflowCheckArgumentsDescriptor;
import ch.lorlenix.jira.jsu.util.jql.JqlFieldAlias;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spitools.dsl.ArgumentContainerDescriptor;
import com.botronsoft.cmj.spitools.workflow.AbstractWorkflowParticipantHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Declares how to import JSU plugin configuration,
 * in particular how to import JIRA entity references in different fields of JSU Workflow Checks classes.
 * <p>
 * The actual logic gets delegated to one or several dedicated WorkflowCheckArgumentsDescriptor instances,
 * depending on the group to which the given Workflow Check class belongs.
 */
public class JsuWorkflowCheckHandler extends AbstractWorkflowParticipantHandler {

  private static final Logger LOG = LoggerFactory.getLogger(JsuWorkflowCheckHandler.class);

  /**
   * Built once in the constructor and returned as the same instance by every getConfigurationUtil
   * call.
   */
  private ConfigurationUtil configurationUtil;

  /**
   * Null until describeArguments runs. Both transform methods iterate it, so calling either one
   * earlier throws NullPointerException.
   */
  private List<WorkflowCheckArgumentsDescriptor> checkDescriptorList;

  @Autowired
  public JsuWorkflowCheckHandler(@ComponentImport FieldManager fieldManager,
                                 @ComponentImport UserManager userManager,
                                 @ComponentImport ConstantsManager constantsManager,
                                 @ComponentImport ProjectManager projectManager,
                                 @ComponentImport JqlFieldAlias jqlFieldAlias) {
    this.configurationUtil = new ConfigurationUtil(fieldManager, userManager, constantsManager, projectManager, jqlFieldAlias);
  }

  /**
   * Every descriptor gets its argument container from this single call to condition(className),
   * whether its class is a condition, a precondition function or a validator.
   */
  public ArgumentContainerDescriptor getArgumentDescriptor(String className) {
    return condition(className);
  }

  @Override
  protected void describeArguments() {
    // Several descriptor types appear in more than one list under different class names. Each
    // instance is bound to exactly one class name, so one type declares the same arguments for
    // each of its variants.
    List<WorkflowCheckArgumentsDescriptor> conditionCheckList = Arrays.asList(
        new UserIsInAnyGroupsCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.condition.UserIsInAnyGroupsCondition"),
        new UserIsInAnyUsersCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers.UserIsInAnyUsersCondition"),
        new UserIsInAnyRolesCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.condition.UserIsInAnyRolesCondition"),
        new UserIsInCustomFieldCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.condition.UserIsInCustomFieldCondition"),
        new ValueFieldCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.condition.ValueFieldCondition"),
        new JqlCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.condition.JqlCondition")
    );

    List<WorkflowCheckArgumentsDescriptor> preConditionCheckList = Arrays.asList(
        new UserIsInAnyUsersCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.userisinanyusers.UserIsInAnyUsersPreconditionFunction"),
        new UserIsInAnyGroupsCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.userisinanygroups.UserIsInAnyGroupsPreconditionFunction"),
        new UserIsInAnyRolesCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.userisinanyroles.UserIsInAnyRolesPreconditionFunction"),
        new UserIsInCustomFieldCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.userisincustomfield.UserIsInCustomFieldPreconditionFunction"),
        new ValueFieldCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.valuefield.ValueFieldPreconditionFunction"),
        new JqlCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.jql.JqlPreconditionFunction"),
        new DateCompareCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.datecompare.DateComparePreconditionFunction"),
        new DateExpressionCompareCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.dateexpressioncompare.DateExpressionComparePreconditionFunction"),
        new WindowDateCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.windowsdate.WindowsDatePreconditionFunction"),
        new FieldsRequiredCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.fieldsrequired.FieldsRequiredPreconditionFunction"),
        new RegexpFieldCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.regexpfield.RegexpFieldPreconditionFunction"),
        new LinkedStatusCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.function.linkedstatus.LinkedStatusPreconditionFunction")
    );

    List<WorkflowCheckArgumentsDescriptor> validatorCheckList = Arrays.asList(
        new DateCompareCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.validator.DateCompareValidator"),
        new DateExpressionCompareCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.validator.DateExpressionCompareValidator"),
        new WindowDateCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.validator.WindowsDateValidator"),
        new FieldsRequiredCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator"),
        new RegexpFieldCheckArgumentsDescriptor(this, "com.googlecode.valbezo.workflow.validator.RegexpFieldValidator"),
        new LinkedStatusCheckArgumentsDescriptor(this, "ch.lorlenix.jira.jsu.workflow.validator.linkedstatus.LinkedStatusValidator")
    );

    // This order, 6 conditions, then 12 preconditions, then 6 validators (24 in all), is also the
    // order the transform hooks use.
    checkDescriptorList = new ArrayList<>(conditionCheckList);
    checkDescriptorList.addAll(preConditionCheckList);
    checkDescriptorList.addAll(validatorCheckList);

    // Each descriptor registers arguments only for the class it was constructed with.
    for (WorkflowCheckArgumentsDescriptor checkDescriptor : checkDescriptorList) {
      checkDescriptor.describeArguments();
    }
  }

  @Override
  protected String transformUnhandledArgumentForExport(String className, String argName, String argValue,
                                                       ExportContext exportContext) {
    // Every descriptor sees every unhandled argument of every class, and each one receives the
    // previous one's output. A descriptor must therefore check className and argName itself and
    // otherwise return the value unchanged, as the interface default does. With only default
    // descriptors, argValue comes back as given.
    String ret = argValue;
    for (WorkflowCheckArgumentsDescriptor checkDescriptor : checkDescriptorList) {
      ret = checkDescriptor.transformUnhandledArgumentForExport(className, argName, ret, exportContext);
    }
    return ret;
  }

  @Override
  protected String transformUnhandledArgumentForImport(String className, String argName, String argValue,
                                                       ImportContext importContext) {
    // Same chaining on import, in the same list order.
    String ret = argValue;
    for (WorkflowCheckArgumentsDescriptor checkDescriptor : checkDescriptorList) {
      ret = checkDescriptor.transformUnhandledArgumentForImport(className, argName, ret, importContext);
    }
    return ret;
  }

  /**
   * Returns the instance built in the constructor, which is available before describeArguments
   * runs.
   */
  public ConfigurationUtil getConfigurationUtil() {
    return configurationUtil;
  }
}
