package ch.lorlenix.jira.jsu.integration.jcma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static standin.Fixture.rule;

import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckStatus;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import standin.MigrationAssistant;

import java.util.Arrays;
import java.util.Collections;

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

    private Fixture fixture;
    private MigrationAssistant assistant;
    private MigrationPlanContext plan;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        assistant = new MigrationAssistant();
        Host.get(WorkflowSchemeManager.class).setWorkflowMap(fixture.project, Collections.singletonMap(null, "jira"));
        plan = new MigrationPlanContext("plan", Arrays.asList(new Container("JiraProject", fixture.project.getKey())));
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void workflowConfigCheckBlocksOnlyAFieldsRequiredValidatorWithoutContextHandling() throws Exception {
        fixture.workflow("<validators>" + rule("validator", FIELDS_REQUIRED, "hidFieldsList", "duedate") + "</validators>");

        CheckResult found = assistant.runChecks(plan).get("workflow-config-check");

        assertEquals(CheckStatus.BLOCKING, found.getStatus());
        assertEquals("missing-contextHandling", found.getStepsToResolveKey());
        assertEquals(Collections.singletonList(Arrays.asList("ERROR", "jira", "Start (11)", FIELDS_REQUIRED, "missing contextHandling")),
                found.getCsvFileContent().getRows());

        fixture.workflow("<validators>" + rule("validator", FIELDS_REQUIRED, "hidFieldsList", "duedate", "contextHandling", "none")
                + "</validators>");

        CheckResult clean = assistant.runChecks(plan).get("workflow-config-check");

        assertEquals(CheckStatus.SUCCESS, clean.getStatus());
        assertNull(clean.getStepsToResolveKey());
        assertEquals(Collections.emptyList(), clean.getCsvFileContent().getRows());
    }

    @Test
    void unsupportedRuleCheckWarnsOfUnsupportedAndNativeRulesOnly() throws Exception {
        fixture.workflow("<restrict-to><conditions type=\"AND\">" + rule("condition", GROUPS, "hidGroupsList", "developers")
                + "</conditions></restrict-to><validators>" + rule("validator", LINKED_STATUS, "status", "1") + "</validators>");

        CheckResult found = assistant.runChecks(plan).get("unsupported-rule-check");

        assertEquals(CheckStatus.WARNING, found.getStatus());
        assertEquals("unsupported-rules", found.getStepsToResolveKey());
        assertEquals(Arrays.asList(
                Arrays.asList("INFO", "jira", "Start (11)", GROUPS, "Currently maintained by Atlassian on Jira Cloud"),
                Arrays.asList("WARNING", "jira", "Start (11)", LINKED_STATUS, "Not supported due to Jira Cloud architecture limitation")),
                found.getCsvFileContent().getRows());

        fixture.workflow("<restrict-to><conditions type=\"AND\">" + rule("condition", USERS, "userKeys", "alice")
                + "</conditions></restrict-to>");

        CheckResult clean = assistant.runChecks(plan).get("unsupported-rule-check");

        assertEquals(CheckStatus.SUCCESS, clean.getStatus());
        assertNull(clean.getStepsToResolveKey());
        assertEquals(Collections.emptyList(), clean.getCsvFileContent().getRows());
    }
}
