/*
 * Runs the migration assistant's pre-migration checks over a plan containing the fixture project
 * and checks the rows each check reports for the project's workflow. Setup maps the project to the
 * "jira" workflow and builds the plan, and each test then sets the workflow's rules with
 * `fixture.workflow` before calling `runChecks`. A result row has five columns: severity, workflow
 * name, transition as "name (id)", rule class and message. The last test joins both checks with
 * the listener's rule mappings to ensure each rule in use is accounted for.
 */
package ch.lorlenix.jira.jsu.integration.jcma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Fixture.rule;

import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import standin.MigrationAssistant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class MigrationCheckRepositoryTest {

    private static final String FIELDS_REQUIRED = "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator";
    private static final String LINKED_STATUS = "ch.lorlenix.jira.jsu.workflow.validator.linkedstatus.LinkedStatusValidator";
    private static final String GROUPS = "com.googlecode.valbezo.workflow.condition.UserIsInAnyGroupsCondition";
    private static final String USERS = "ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers.UserIsInAnyUsersCondition";
    private static final String USERS_PRECONDITION = "ch.lorlenix.jira.jsu.workflow.function.userisinanyusers.UserIsInAnyUsersPreconditionFunction";

    private Fixture fixture;
    private MigrationAssistant assistant;
    private MigrationPlanContext plan;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        assistant = new MigrationAssistant();
        // The null key stands for the scheme's default mapping, so every issue type of the project
        // uses the "jira" workflow.
        Host.get(WorkflowSchemeManager.class).setWorkflowMap(fixture.project, Collections.singletonMap(null, "jira"));
        // The plan holds the project as a single "JiraProject" container keyed by the project key;
        // the checks find the workflow through it.
        plan = new MigrationPlanContext("plan", Arrays.asList(new Container("JiraProject", fixture.project.getKey())));
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void workflowConfigCheckBlocksOnlyAFieldsRequiredValidatorWithoutContextHandling() throws Exception {
        // The FieldsRequired validator here has no `contextHandling` argument, which is what the
        // workflow config check blocks on.
        fixture.workflow("<validators>" + rule("validator", FIELDS_REQUIRED, "hidFieldsList", "duedate") + "</validators>");

        CheckResult found = assistant.runChecks(plan).get("workflow-config-check");

        assertEquals(CheckStatus.BLOCKING, found.getStatus());
        assertEquals("missing-contextHandling", found.getStepsToResolveKey());
        // One row is expected: ERROR for the "jira" workflow's "Start" transition (id 11), naming
        // the validator class and the missing argument.
        assertEquals(Collections.singletonList(Arrays.asList("ERROR", "jira", "Start (11)", FIELDS_REQUIRED, "missing contextHandling")),
                found.getCsvFileContent().getRows());

        // The same validator with `contextHandling` set (even to "none") replaces the workflow and
        // clears the finding.
        fixture.workflow("<validators>" + rule("validator", FIELDS_REQUIRED, "hidFieldsList", "duedate", "contextHandling", "none")
                + "</validators>");

        CheckResult clean = assistant.runChecks(plan).get("workflow-config-check");

        assertEquals(CheckStatus.SUCCESS, clean.getStatus());
        assertNull(clean.getStepsToResolveKey());
        assertEquals(Collections.emptyList(), clean.getCsvFileContent().getRows());
    }

    @Test
    void unsupportedRuleCheckWarnsOfUnsupportedAndNativeRulesOnly() throws Exception {
        // The groups condition is a rule Atlassian maintains on Cloud and is reported as INFO,
        // while the linked status validator is unsupported and reported as WARNING.
        fixture.workflow("<restrict-to><conditions type=\"AND\">" + rule("condition", GROUPS, "hidGroupsList", "developers")
                + "</conditions></restrict-to><validators>" + rule("validator", LINKED_STATUS, "status", "1") + "</validators>");

        CheckResult found = assistant.runChecks(plan).get("unsupported-rule-check");

        // A single WARNING row raises the whole result to WARNING, even with an INFO row beside
        // it.
        assertEquals(CheckStatus.WARNING, found.getStatus());
        assertEquals("unsupported-rules", found.getStepsToResolveKey());
        assertEquals(Arrays.asList(
                Arrays.asList("INFO", "jira", "Start (11)", GROUPS, "Currently maintained by Atlassian on Jira Cloud"),
                Arrays.asList("WARNING", "jira", "Start (11)", LINKED_STATUS, "Not supported due to Jira Cloud architecture limitation")),
                found.getCsvFileContent().getRows());

        // The users condition, used alone, yields no rows, so it counts as supported.
        fixture.workflow("<restrict-to><conditions type=\"AND\">" + rule("condition", USERS, "userKeys", "alice")
                + "</conditions></restrict-to>");

        CheckResult clean = assistant.runChecks(plan).get("unsupported-rule-check");

        assertEquals(CheckStatus.SUCCESS, clean.getStatus());
        assertNull(clean.getStepsToResolveKey());
        assertEquals(Collections.emptyList(), clean.getCsvFileContent().getRows());
    }

    @Test
    void aWorkflowOfTwoIssueTypesIsReportedOnceAndEachOfItsRulesIsReportedOrMapped() throws Exception {
        // Both the default mapping and the task issue type point to "jira", yet each rule must
        // produce a single row, so the workflow is checked once.
        Map<String, String> scheme = new HashMap<>();
        scheme.put(null, "jira");
        scheme.put(fixture.task.getId(), "jira");
        Host.get(WorkflowSchemeManager.class).setWorkflowMap(fixture.project, scheme);
        fixture.workflow("<restrict-to><conditions type=\"AND\">" + rule("condition", GROUPS, "hidGroupsList", "developers")
                + "</conditions></restrict-to><validators>" + rule("validator", FIELDS_REQUIRED, "hidFieldsList", "duedate")
                + "</validators><post-functions>" + rule("function", USERS_PRECONDITION, "userKeys", "alice") + "</post-functions>");

        Map<String, CheckResult> results = assistant.runChecks(plan);

        assertEquals(Arrays.asList(
                Arrays.asList("INFO", "jira", "Start (11)", GROUPS, "Currently maintained by Atlassian on Jira Cloud"),
                Arrays.asList("INFO", "jira", "Start (11)", FIELDS_REQUIRED, "Currently maintained by Atlassian on Jira Cloud")),
                results.get("unsupported-rule-check").getCsvFileContent().getRows());
        // The FieldsRequired validator appears in both checks: as a Cloud-maintained rule and as
        // missing `contextHandling`.
        assertEquals(Collections.singletonList(Arrays.asList("ERROR", "jira", "Start (11)", FIELDS_REQUIRED, "missing contextHandling")),
                results.get("workflow-config-check").getCsvFileContent().getRows());
        Set<Object> reported = new HashSet<>();
        // Column 3 of each row is the rule class, so this collects every class named by either
        // check.
        results.values().forEach(result -> result.getCsvFileContent().getRows().forEach(row -> reported.add(row.get(3))));
        Map<String, String> mapped = assistant.getListener().getSupportedWorkflowRuleMappings();
        // The users precondition function is reported by neither check, so it passes here only
        // through the listener's rule mappings.
        for (String rule : Arrays.asList(GROUPS, FIELDS_REQUIRED, USERS_PRECONDITION)) {
            assertTrue(reported.contains(rule) || mapped.containsKey(rule), rule + " is neither reported nor mapped");
        }
    }
}
