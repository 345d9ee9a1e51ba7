/*
 * Flags field-required validators whose stored parameters lack a contextHandling entry as blocking
 * migration problems. The caller first asks canCheckFor with a rule class name, then calls
 * performCheck with that rule's parameters, and reads getStepsToResolve to turn the key set on the
 * shared result into resolution text.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks.workflow;

import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;

import com.atlassian.jira.project.Project;
import com.atlassian.migration.app.check.CheckStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FieldsRequiredCheck implements WorkflowConfigCheck {

    @Override
    public void performCheck(Project project, Map<String, String> param, JsuCheckResult checkResult) {
        // Only the presence of the key counts, so an entry with an empty value passes without
        // adding any row.
        if (!param.containsKey("contextHandling")) {
            // Formats the transition as name and id, e.g. Resolve and 5 give "Resolve (5)"; a
            // missing entry is concatenated as the text null.
            String transition = param.get("jsu.migration.check.actionName") + " (" + param.get("jsu.migration.check.actionId") + ")";
            checkResult.getCsvFile().addRow(Arrays.asList("ERROR", param.get("jsu.migration.check.workflowName"), transition, "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator", "missing contextHandling"));
            // This key must equal the one put into the map by getStepsToResolve, or no resolution
            // text matches it.
            checkResult.setStepsToResolveKey("missing-contextHandling");
            checkResult.getInvalidConfigRules().add("com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator");
            checkResult.setStatus(CheckStatus.BLOCKING);
        }
    }

    @Override
    public boolean canCheckFor(String className) {
        return "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator".equals(className);
    }

    @Override
    public Map<String, String> getStepsToResolve() {
        // A new map is built on every call, so callers may change it freely.
        Map<String, String> stepsToResolve = new HashMap<>();
        stepsToResolve.put("missing-contextHandling",
                "<paragraph>Field Required validator: We detect that context information is missing from the Field Required validator. These validators were created with an older version of JSU Server that didn’t have the required missing fields. Follow the steps below to resolve this issue:</> " +
                "<ordered-item>Download the CSV report to identify the project and associated workflow.</>" +
                "<ordered-item>Open a draft of the project workflow.</>" +
                "<ordered-item>Select the rule transition.</>" +
                "<ordered-item>On the Validators tab, select Edit for the Field Required validator.</>" +
                "<ordered-item>Without making any changes to the validator, select Update.</>" +
                "<ordered-item>Publish the workflow.</>");
        return stepsToResolve;
    }
}
