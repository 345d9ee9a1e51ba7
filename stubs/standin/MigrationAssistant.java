/*
 * Stand-in for the host (the cloud migration assistant, the app that calls the plug-in): not the
 * real app. It finds the listener and the pre-migration check repository that the plug-in exports
 * as services, runs every available check over a migration plan, and starts the app migration.
 */
package standin;

import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.jira.JiraAppCloudMigrationListenerV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MigrationAssistant {

    private final JiraAppCloudMigrationListenerV1 listener;
    private final PreMigrationCheckRepository checkRepository;

    public MigrationAssistant() {
        DiscoverableListener discovered = Host.get(DiscoverableListener.class);
        listener = discovered instanceof JiraAppCloudMigrationListenerV1 ? (JiraAppCloudMigrationListenerV1) discovered : null;
        checkRepository = Host.get(PreMigrationCheckRepository.class);
    }

    /** The Jira app listener the plug-in exports, or null. */
    public JiraAppCloudMigrationListenerV1 getListener() {
        return listener;
    }

    /**
     * Runs each available check over the plan; the results by check id. A check whose spec is
     * incomplete, or whose result names steps to resolve that its spec lacks, is refused.
     */
    public Map<String, CheckResult> runChecks(MigrationPlanContext plan) {
        Map<String, CheckResult> results = new LinkedHashMap<>();
        for (CheckSpec spec : checkRepository.getAvailableChecks()) {
            List<String> errors = spec.validate();
            if (!errors.isEmpty()) {
                throw new IllegalStateException("check " + spec.getCheckId() + ": " + errors);
            }
            CheckResult result = checkRepository.executeCheck(spec.getCheckId(), plan);
            String steps = result.getStepsToResolveKey();
            if (steps != null && !spec.getStepsToResolve().containsKey(steps)) {
                throw new IllegalStateException("check " + spec.getCheckId() + " has no steps to resolve '" + steps + "'");
            }
            results.put(spec.getCheckId(), result);
        }
        return results;
    }

    /** Starts the migration of the app's data, as the assistant does once the plan runs. */
    public void startMigration(String transferId, MigrationDetailsV1 details) {
        listener.onStartAppMigration(new AppCloudMigrationGateway(), transferId, details);
    }
}
