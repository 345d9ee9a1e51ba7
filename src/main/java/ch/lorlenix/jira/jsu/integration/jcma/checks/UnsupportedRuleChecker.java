/*
 * A pre-migration check that reports workflow rules through an unsupported-rules per-rule check.
 * performCheck takes every rule config from the plan's projects. Each config whose class name the
 * per-rule check accepts goes to that check together with the shared result, which fills the CSV.
 * Afterwards it posts analytics and builds the result. The steps-to-resolve templates in the
 * CheckSpec are merged from the per-rule checks.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;
import ch.lorlenix.jira.jsu.integration.jcma.checks.workflow.UnsupportedRulesCheck;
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

public class UnsupportedRuleChecker extends MigrationChecker {

    /**
     * Must stay declared above check, because field initializers run in source order and building
     * check calls buildStepsToResolveTemplates, which reads this list.
     */
    private final List<WorkflowConfigCheck> workflowConfigChecks = Arrays.asList(
            new UnsupportedRulesCheck()
    );

    public UnsupportedRuleChecker(WorkflowSchemeManager workflowSchemeManager, ProjectManager projectManager, WorkflowManager workflowManager, AnalyticsService analyticsService) {
        super(workflowSchemeManager, projectManager, workflowManager, analyticsService);
        // Holds a result with the check id until the first performCheck replaces it; getCheck
        // already works here because field initializers run before the constructor body.
        this.checkResult = new JsuCheckResult(getCheck().getCheckId());
    }

    final CheckSpec check = new CheckSpec("unsupported-rule-check",
            "Unsupported workflow rules check",
            "A list of workflow rules that are integrated natively, or not available on the cloud app",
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
        // Header row only; each data row comes from a per-rule check.
        checkResult.setCsvFile(new CsvFileContent(Arrays.asList("Status", "Workflow name", "Transition", "Workflow rule", "Description")));

        List<Project> projects = getWorkflowsFromContext(context);

        for (Project project : projects) {
            List<Map> workflowRuleConfigs = getWorkflowRuleConfig(project);
            for (Map<String, String> workflowRuleConfig : workflowRuleConfigs) {
                // Null for an args map that has no class.name entry; canCheckFor then receives
                // null.
                String className = workflowRuleConfig.get("class.name");
                // Inside this lambda, check is the per-rule check, not the CheckSpec field.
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
        // On a duplicate key, a later check's template overwrites an earlier one.
        workflowConfigChecks.forEach(check -> stepsToResolve.putAll(check.getStepsToResolve()));
        return stepsToResolve;
    }
}
