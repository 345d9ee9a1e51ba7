/*
 * Contract for a rule-class migration check: canCheckFor selects by class name, performCheck
 * writes findings into a shared result, getStepsToResolve maps keys to texts.
 */
package ch.lorlenix.jira.jsu.integration.jcma.checks.workflow;

import ch.lorlenix.jira.jsu.integration.jcma.JsuCheckResult;

import com.atlassian.jira.project.Project;

import java.util.Map;

public interface WorkflowConfigCheck {
    void performCheck(Project project, Map<String, String> param, JsuCheckResult checkResult);
    boolean canCheckFor(String className);
    Map<String, String> getStepsToResolve();
}
