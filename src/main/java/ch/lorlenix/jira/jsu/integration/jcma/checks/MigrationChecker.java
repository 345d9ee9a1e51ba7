/*
 * Base class for checks that scan the workflows of the projects in a migration plan.
 * getWorkflowsFromContext turns the plan's containers into projects. getWorkflowRuleConfig
 * flattens each project's workflows into one argument map per condition, post function and
 * validator. Subclasses run their per-rule checks on these maps in performCheck and then call
 * postAnalyticsEvent.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base for checks that scan the workflows of the projects in a migration plan. checkResult belongs
 * to this instance and holds the result of the latest performCheck call.
 */
public abstract class MigrationChecker {


    protected final WorkflowSchemeManager workflowSchemeManager;
    protected final ProjectManager projectManager;
    protected final WorkflowManager workflowManager;
    protected final AnalyticsService analyticsService;
    /**
     * Read by postAnalyticsEvent, so it must hold the current run's result before that call.
     */
    protected JsuCheckResult checkResult;

    public MigrationChecker(WorkflowSchemeManager workflowSchemeManager,
                            ProjectManager projectManager,
                            WorkflowManager workflowManager,
                            AnalyticsService analyticsService) {
        this.workflowSchemeManager = workflowSchemeManager;
        this.projectManager = projectManager;
        this.workflowManager = workflowManager;
        this.analyticsService = analyticsService;
    }

    /**
     * Keeps only containers of type JiraProject and looks each one up with the container id as the
     * project key; other container types are skipped, and the plan's order is kept.
     */
    protected List<Project> getWorkflowsFromContext(MigrationPlanContext context) {
        List<Project> projects = new ArrayList<>();
        context.getContainers().forEach(c -> {
            if (c.getType().equals("JiraProject")) {
                projects.add(projectManager.getProjectObjByKey(c.getId()));
            }
        });
        return projects;
    }

    protected List<Map> getWorkflowRuleConfig(Project project) {
        // Values are workflow names, one for each issue type mapping; for example, three issue
        // types mapped to two names give two workflows after distinct.
        Map<String, String> workflowsMap = workflowSchemeManager.getWorkflowMap(project);

        // A workflow that several issue types use is scanned once.
        List<JiraWorkflow> workflows = workflowsMap.values().stream().distinct()
                .map(workflowManager::getWorkflow)
                .collect(Collectors.toList());

        List<Map> workflowRuleConfigs = new ArrayList<>();
        workflows.forEach(w -> {
            // Puts initial actions, global actions and every step's transitions into one list, so
            // all of them are scanned the same way.
            List<ActionDescriptor> actionDescriptors = new ArrayList<>();
            w.getDescriptor().getInitialActions().forEach(
                    action -> actionDescriptors.add((ActionDescriptor) action));
            w.getDescriptor().getGlobalActions().forEach(
                    action -> actionDescriptors.add((ActionDescriptor) action));
            w.getDescriptor().getSteps()
                    .forEach(s -> ((StepDescriptor) s).getActions()
                            .forEach(action -> actionDescriptors.add((ActionDescriptor) action)));

            actionDescriptors.forEach(actionDescriptor -> {

                // For each action, holds the condition args first, then the post-function args,
                // then the validator args.
                List<Map> configs = new ArrayList<>();

                // Only an action with a restriction has conditions to read, and only the top-level
                // conditions of that restriction are taken.
                if (actionDescriptor.getRestriction() != null) {
                    configs.addAll((Collection) actionDescriptor.getRestriction().getConditionsDescriptor()
                            .getConditions()
                            .stream()
                            .map(cond -> ((ConditionDescriptor) cond).getArgs())
                            .collect(Collectors.toList()));
                }
                // Post functions are read from the unconditional result only.
                configs.addAll((Collection) actionDescriptor.getUnconditionalResult().getPostFunctions()
                        .stream()
                        .map(pf -> ((FunctionDescriptor) pf).getArgs())
                        .collect(Collectors.toList()));
                configs.addAll((Collection) actionDescriptor.getValidators().stream()
                        .map(validator -> ((ValidatorDescriptor) validator).getArgs())
                        .collect(Collectors.toList()));

                //found rulesperconfig
                if (configs.size() > 0) {
                    //TODO: better solution that could work for postfunctions, conditions and validations??
                    workflowRuleConfigs.addAll(configs.stream().map(config -> {
                        // The tags go on a clone, so the args stored in the workflow descriptor
                        // stay unchanged. For example, a post function on action 21 named Done in
                        // workflow WF becomes its args plus actionId "21", actionName Done and
                        // workflowName WF.
                        Map mapCopy = (HashMap) ((HashMap) config).clone();
                        //TODO: if we're adding these check params, do we then have to remove it later?
                        mapCopy.put("jsu.migration.check.actionId", String.valueOf(actionDescriptor.getId()));
                        mapCopy.put("jsu.migration.check.actionName", actionDescriptor.getName());
                        mapCopy.put("jsu.migration.check.workflowName", w.getName());
                        return mapCopy;
                    }).collect(Collectors.toList()));
                }
            });
        });
        // One map per rule across all of the project's workflows; the list is empty if no action
        // has any rules.
        return workflowRuleConfigs;
    }

    /**
     * Reports the result held in checkResult, so call it only after the run has filled that
     * result.
     */
    protected void postAnalyticsEvent() {
        analyticsService.postEvent(AnalyticsEvent.MIGRATION, new AnalyticsEventInfo.Builder()
                .setUserAction("pre-migration vendor check")
                .setCurrentUserAndTimestamp()
                .setParameterMigrationVendorCheck(checkResult)
                .setContextMigrationToolName("JCMA")
                .build());
    }

    public abstract CheckSpec getCheck();

    public abstract CheckResult performCheck(MigrationPlanContext context);
}
