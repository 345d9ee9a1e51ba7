/*
 * A pre-migration check that looks for problems in saved workflow rule configuration through a
 * fields-required per-rule check. performCheck scans every rule config from the plan's projects.
 * Each config whose class name the per-rule check accepts goes to that check with the shared
 * result, which fills the CSV. Afterwards it posts analytics and builds the result. The
 * CheckSpec's steps-to-resolve templates come from the per-rule checks.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;
import ch.lorlenix.jira.jsu.integration.jcma.checks.workflow.FieldsRequiredCheck;
import ch.lorlenix.jira.jsu.integration.jcma.checks.workflow.WorkflowConfigCheck;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.CsvFileContent;
import com.atlassian.migration.app.check.MigrationPlanContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowConfigChecker extends MigrationChecker {

    /**
     * Has to stay above check, since field initializers run in source order and check's
     * initializer calls buildStepsToResolveTemplates, which reads this list.
     */
    private final List<WorkflowConfigCheck> workflowConfigChecks = Arrays.asList(
            new FieldsRequiredCheck()
    );

    public WorkflowConfigChecker(WorkflowSchemeManager workflowSchemeManager, ProjectManager projectManager, WorkflowManager workflowManager, AnalyticsService analyticsService) {
        super(workflowSchemeManager, projectManager, workflowManager, analyticsService);
        // Keeps a result with this check's id until performCheck replaces it; check is already set
        // because field initializers run before this constructor body.
        this.checkResult = new JsuCheckResult(getCheck().getCheckId());
    }

    final CheckSpec check = new CheckSpec("workflow-config-check",
            "Workflow rules configuration check",
            "...to find any problem with saved configuration",
            buildStepsToResolveTemplates());

    @Override
    public CheckSpec getCheck() {
        return check;
    }

    @Override
    public CheckResult performCheck(MigrationPlanContext context) {

        // A new result for each run, so nothing of an earlier run (status, steps key, rule lists)
        // is carried into this one; the CSV starts with its header row only.
        checkResult = new JsuCheckResult(check.getCheckId());
        // Header row only; per-rule checks append the data rows.
        checkResult.setCsvFile(new CsvFileContent(Arrays.asList("Status", "Workflow name", "Transition", "Workflow rule", "Description")));

        List<Project> projects = getWorkflowsFromContext(context);

        for (Project project : projects) {
            List<Map> workflowRuleConfigs = getWorkflowRuleConfig(project);
            for (Map<String, String> workflowRuleConfig : workflowRuleConfigs) {
                // Null when the args map has no class.name; canCheckFor is then called with null.
                String className = workflowRuleConfig.get("class.name");
                // Here check is the lambda's per-rule check, which shadows the CheckSpec field.
                workflowConfigChecks.forEach(check -> {
                    if (check.canCheckFor(className)) {
                        //this builds up the CSVFileContent property
                        check.performCheck(project, workflowRuleConfig, checkResult);
                    }
                });
            }
        }

        //analytics
        postAnalyticsEvent();

        return checkResult.build();
    }

    public Map<String, String> buildStepsToResolveTemplates() {
        Map<String, String> stepsToResolve = new HashMap<>();
        // Merges each check's templates, with later entries replacing earlier ones on the same
        // key.
        workflowConfigChecks.forEach(check -> stepsToResolve.putAll(check.getStepsToResolve()));
        return stepsToResolve;
    }
}
