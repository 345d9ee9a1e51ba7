/*
 * Supplies the migration tool's pre-migration checks and runs them on request. The constructor
 * builds two checkers once. getAvailableChecks reads the CheckSpec of each checker and records
 * which checker owns each check id. executeCheck looks the id up and hands the run to that
 * checker, so getAvailableChecks must run first; until it does, the map is empty and every id is
 * rejected.
 */
package ch.lorlenix.jira.jsu.integration.jcma;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.integration.jcma.checks.MigrationChecker;
import ch.lorlenix.jira.jsu.integration.jcma.checks.UnsupportedRuleChecker;
import ch.lorlenix.jira.jsu.integration.jcma.checks.WorkflowConfigChecker;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowSchemeManager;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@ExportAsService
@Named
public class MigrationCheckRepository implements PreMigrationCheckRepository {

    private static final Logger log = LoggerFactory.getLogger(MigrationCheckRepository.class);


    /**
     * Fixed at construction. Each checker makes a new result object for each run.
     */
    private final List<MigrationChecker> jsuCheckers;
    /**
     * Filled only by getAvailableChecks; a repeated call puts the same ids again and overwrites
     * the same entries.
     */
    private final Map<String, MigrationChecker> idToCheckMapping = new HashMap<>();

    @Inject
    public MigrationCheckRepository(@ComponentImport WorkflowSchemeManager workflowSchemeManager,
                                    @ComponentImport ProjectManager projectManager,
                                    @ComponentImport WorkflowManager workflowManager,
                                    @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Both checkers share the same Jira managers and analytics service; the list order is the
        // order in which getAvailableChecks visits them.
        jsuCheckers = Arrays.asList(
                new WorkflowConfigChecker(workflowSchemeManager, projectManager, workflowManager, analyticsService),
                new UnsupportedRuleChecker(workflowSchemeManager, projectManager, workflowManager, analyticsService)
        );
    }

    @Override
    public Set<CheckSpec> getAvailableChecks() {
        HashSet<CheckSpec> checks = new HashSet<>();
        // An IllegalArgumentException ends the loop, so checkers after the one that threw are
        // neither returned nor mapped.
        try {
            jsuCheckers.forEach(checker -> {
                CheckSpec check = checker.getCheck();
                // Validation problems are only logged; the spec is still offered and mapped.
                List<String> validationErrors = check.validate();
                if (!validationErrors.isEmpty()) {
                    log.warn("Validation errors found: " + validationErrors);
                }
                checks.add(check);
                // A later checker with the same id would replace the earlier entry.
                idToCheckMapping.put(check.getCheckId(), checker);
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return checks;
    }


    @Override
    public CheckResult executeCheck(String checkId, MigrationPlanContext migrationPlanContext) {
        log.info("Running checks for plan {}", migrationPlanContext.getPlanName());
        // Logs every container in the plan, not only projects.
        log.info("Context of the migration: {}", Arrays.toString(migrationPlanContext.getContainers().toArray()));

        MigrationChecker checker = idToCheckMapping.get(checkId);
        // An id that getAvailableChecks never recorded ends here with an IllegalStateException.
        if (checker == null) {
            throw new IllegalStateException("Unknown check: " + checkId);
        }
        return checker.performCheck(migrationPlanContext);
    }
}
