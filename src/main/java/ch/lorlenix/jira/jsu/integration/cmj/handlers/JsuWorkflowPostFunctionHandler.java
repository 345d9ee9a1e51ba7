/*
 * Routes export and import of post function arguments to one WorkflowParamsTransform per post
 * function class. The constructor builds seven transforms around one shared ConfigurationUtil and
 * indexes them by config key. Each transform method looks up the class name in that map and
 * delegates the whole argument map. It returns null when no transform is registered for the class.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import ch.lorlenix.jira.jsu.integration.cmj.ConfigurationUtil;
import ch.lorlenix.jira.jsu.integration.cmj.WorkflowParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.ClearFieldValueParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.CopyMoveAttachmentParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.FollowUpTransitionParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.UpdateIssueCustomFieldParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.copyvaluefromotherfield.CopyValueFromOtherFieldParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.createlinkedissue.CreateLinkedIssueParamsTransform;
import ch.lorlenix.jira.jsu.integration.cmj.postfunction.linkedtransition.LinkedTransitionParamsTransform;
import ch.lorlenix.jira.jsu.util.jql.JqlFieldAlias;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.workflow.WorkflowParticipantHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Declares how to import JSU plugin configuration,
 * in particular how to import JIRA entity references in different fields of JSU Workflow Post Functions classes.
 * <p>
 * The actual logic gets delegated to dedicated WorkflowParamsTransform instances.
 */
public class JsuWorkflowPostFunctionHandler implements WorkflowParticipantHandler {

  private static final Logger LOG = LoggerFactory.getLogger(JsuWorkflowPostFunctionHandler.class);

  /**
   * Keyed by each transform's getConfigKey but looked up by className, so a transform is reached
   * only when its key equals the fully qualified post function class name. A duplicate key keeps
   * the transform added later.
   */
  private final Map<String, WorkflowParamsTransform> cmjConfigurationServiceMap = new HashMap<>();

  @Autowired
  public JsuWorkflowPostFunctionHandler(@ComponentImport FieldManager fieldManager,
                                        @ComponentImport UserManager userManager,
                                        @ComponentImport ConstantsManager constantsManager,
                                        @ComponentImport ProjectManager projectManager,
                                        @ComponentImport JqlFieldAlias jqlFieldAlias) {
    // One ConfigurationUtil instance, built from the injected Jira managers, is shared by all
    // seven transforms.
    ConfigurationUtil configurationUtil = new ConfigurationUtil(fieldManager, userManager, constantsManager, projectManager, jqlFieldAlias);
    List<WorkflowParamsTransform> configurationTransformerList = Arrays.asList(
        new CopyValueFromOtherFieldParamsTransform(configurationUtil),
        new ClearFieldValueParamsTransform(configurationUtil),
        new FollowUpTransitionParamsTransform(configurationUtil),
        new CopyMoveAttachmentParamsTransform(configurationUtil),
        new UpdateIssueCustomFieldParamsTransform(configurationUtil),
        new CreateLinkedIssueParamsTransform(configurationUtil),
        new LinkedTransitionParamsTransform(configurationUtil)
    );

    // Registration order matters only for duplicate keys, where the later put wins.
    for (WorkflowParamsTransform configurationService : configurationTransformerList) {
      cmjConfigurationServiceMap.put(configurationService.getConfigKey(), configurationService);
    }
  }

  @Override
  public Map<String, String> transformArgumentsForExport(String className, Map<String, String> args, ExportContext exportContext) {
    // There is no per-argument fallback here. The transform receives the full args map, and its
    // returned map is passed straight back.
    WorkflowParamsTransform workflowParamsTransform = cmjConfigurationServiceMap.get(className);
    if (null != workflowParamsTransform) {
      return workflowParamsTransform.transformArgumentsForExport(args, exportContext);
    } else {
      // Null is returned for any class name absent from the map, so no transformed map is produced
      // for that class.
      return null;
    }
  }

  @Override
  public Map<String, String> transformArgumentsForImport(String className, Map<String, String> args, ImportContext importContext) {
    WorkflowParamsTransform workflowParamsTransform = cmjConfigurationServiceMap.get(className);
    // Import mirrors export: the same lookup by class name, with null returned for unknown
    // classes.
    if (null != workflowParamsTransform) {
      return workflowParamsTransform.transformArgumentsForImport(args, importContext);
    } else {
      return null;
    }
  }
}
