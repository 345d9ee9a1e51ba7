/*
 * Reports workflow rules whose class is either not supported in the cloud or handled natively
 * there, as rows in the shared CSV report. canCheckFor accepts a class from either list;
 * performCheck then sorts it into the unsupported or the natively integrated collection of the
 * result, writes one row and sets the result to WARNING with the unsupported-rules resolution key.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks.workflow;

import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;

import com.atlassian.jira.project.Project;
import com.atlassian.migration.app.check.CheckStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnsupportedRulesCheck implements WorkflowConfigCheck {

    /**
     * Rule classes recorded as unsupported, each giving a WARNING row.
     */
    List<String> UnsupportedRuleClasses = Arrays.asList(
            "ch.lorlenix.jira.jsu.workflow.validator.linkedstatus.LinkedStatusValidator",
            "com.googlecode.valbezo.workflow.condition.JqlCondition"
    );

    /**
     * Rule classes recorded as natively integrated, each giving an INFO row; a class listed in
     * both would only be treated as unsupported, since that list is tested first.
     */
    List<String> NativelyIntegratedRuleClasses = Arrays.asList(
            "com.googlecode.valbezo.workflow.condition.UserIsInAnyGroupsCondition",
            "com.googlecode.valbezo.workflow.condition.UserIsInAnyRolesCondition",
            "com.googlecode.valbezo.workflow.condition.UserIsInCustomFieldCondition",
            "com.googlecode.valbezo.workflow.condition.ValueFieldCondition",
            "com.googlecode.valbezo.workflow.validator.DateCompareValidator",
            "com.googlecode.valbezo.workflow.validator.DateExpressionCompareValidator",
            "com.googlecode.valbezo.workflow.validator.WindowsDateValidator",
            "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator",
            "com.googlecode.valbezo.workflow.validator.RegexpFieldValidator"
    );


    @Override
    public void performCheck(Project project, Map<String, String> param, JsuCheckResult checkResult) {
        String reason = null;
        String className = param.get("class.name");
        // These defaults also cover a class in neither list: such a class still gets a WARNING
        // row, with a null reason.
        String status = "WARNING";

        if (UnsupportedRuleClasses.contains(className)) {
            checkResult.getUnsupportedRules().add(className);
            reason = "Not supported due to Jira Cloud architecture limitation";
        } else if (NativelyIntegratedRuleClasses.contains(className)) {
            checkResult.getNativelyIntegratedRules().add(className);
            reason = "Currently maintained by Atlassian on Jira Cloud";
            // INFO only changes the row label; the overall result status set below is WARNING in
            // every case.
            status = "INFO";
        }

        String transition = param.get("jsu.migration.check.actionName") + " (" + param.get("jsu.migration.check.actionId") + ")";
        checkResult.getCsvFile().addRow(Arrays.asList(status, param.get("jsu.migration.check.workflowName"), transition, className, reason));
        checkResult.setStepsToResolveKey("unsupported-rules");
        checkResult.setStatus(CheckStatus.WARNING);
    }

    @Override
    public boolean canCheckFor(String className) {
        // Accepts exactly the classes in either list; keep it in step with the membership tests in
        // performCheck.
        return UnsupportedRuleClasses.stream().anyMatch(s -> s.equals(className)) ||
                NativelyIntegratedRuleClasses.stream().anyMatch(s -> s.equals(className));
    }

    @Override
    public Map<String, String> getStepsToResolve() {
        Map<String, String> stepsToResolve = new HashMap<>();
        stepsToResolve.put("unsupported-rules", "<paragraph>Some JSU Server workflow rules are either not supported in Jira Cloud, or are now part of Jira’s native automation rules. The CSV report provides more information on which rules are affected. You can update these rules in JSU Cloud in a post-migration task.</>");
        return stepsToResolve;
    }
}
