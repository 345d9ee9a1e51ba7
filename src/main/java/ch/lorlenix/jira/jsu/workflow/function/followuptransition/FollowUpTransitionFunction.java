/*
 * Runs as a post function that moves an issue onward by one more transition, but only when exactly
 * one workflow action is open to the executing user. It checks the licence, then resolves the
 * issue, the caller and an optional "runAsUser" from the descriptor args. Inside an
 * authentication-context switch it lists the available actions and either fires the single one
 * with field values taken from the issue, or logs a warning. A failed follow-up transition is
 * logged, not rethrown, so it does not stop the transition that ran this function.
 */
package ch.lorlenix.jira.jsu.workflow.function.followuptransition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.LicenseHelper;
import ch.lorlenix.jira.jsu.util.TriggerTransitionException;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Arrays;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class realizes the follow up transition functionality.
 */
@Scanned
public class FollowUpTransitionFunction extends AbstractJiraFunctionProvider {

    /**
     * Logger for both the success message and the "not executed" warning.
     */
    private static final Logger log = LoggerFactory.getLogger(FollowUpTransitionFunction.class);

    /**
     * Parameterised warning with four placeholders, filled in order with issue key, status name,
     * action count and the printed array of action ids.
     */
    private static final String LOG_FMT_FOLLOW_UP_TRANSITION_NOT_EXECUTED =
            "Follow up transition not executed for issue '{}' in status '{}'; requiring 1 action but found {} available actionIds={}.";

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final WorkflowHelper workflowHelper;
    private final LicenseService licenseService;
    private final AnalyticsService analyticsService;

    /**
     * All collaborators arrive through injection, and the two Jira services are imported from the
     * host application.
     */
    @Inject
    public FollowUpTransitionFunction(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            WorkflowHelper workflowHelper,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.workflowHelper = workflowHelper;
        this.licenseService = licenseService;
        this.analyticsService = analyticsService;
    }

    @Override
    @SuppressWarnings("squid:S2095")
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // The licence check comes first, before the issue, users or workflow actions are touched.
        LicenseHelper.validateLicenseForFunction(licenseService.getLicenseState());

        MutableIssue issue = getIssue(transientVars);
        ApplicationUser callerUser = getCallerUser(transientVars, args);
        // Reads the optional run-as user from the descriptor args under the key "runAsUser".
        ApplicationUser runAsUser = WorkflowParamsUtil.getApplicationUser(userManager, "runAsUser", args);
        // Try-with-resources ensures the switcher is closed when the block ends, including when a
        // WorkflowException or runtime exception leaves it. Every lookup and the transition itself
        // therefore happen under the switched context.
        try (AuthenticationContextSwitcher ignored = new AuthenticationContextSwitcher(jiraAuthenticationContext, callerUser, runAsUser)) {
            // Actions are listed and fired for the user the switcher reports, which may differ
            // from the caller.
            ApplicationUser executionUser = ignored.getExecutionUser();
            int[] actionIds = workflowHelper.getAvailableWorkflowActions(issue, executionUser);
            // Exactly one action is required. With ids {11, 21} nothing fires and the warning
            // reads "found 2 available actionIds=[11, 21]". With none, it reads "found 0" and
            // "[]".
            if (actionIds.length == 1) {
                try {
                    // Field values for the transition are built from the issue's current data for
                    // that single action id.
                    Map<String, Object> fieldParams = workflowHelper.getFieldParamsFromIssue(issue, executionUser, actionIds[0], null);
                    workflowHelper.triggerTransition(issue, executionUser, actionIds[0], fieldParams);
                    // The guard avoids building the concatenated message when info logging is off.
                    if (log.isInfoEnabled()) {
                        log.info("Follow up transition " + actionIds[0] + " executed on " + issue.getKey() + ".");
                    }
                } catch (TriggerTransitionException tte) {
                    // Only the message is logged and the exception is not rethrown, so a failing
                    // follow-up leaves the outer transition intact.
                    log.error(tte.getMessage());
                }
            } else {
                // Issue and status may each be null here. The warning then shows null for the key
                // or status name instead of throwing.
                Status status = issue != null ? issue.getStatus() : null;
                log.warn(
                        LOG_FMT_FOLLOW_UP_TRANSITION_NOT_EXECUTED,
                        issue != null ? issue.getKey() : null,
                        status != null ? status.getName() : null,
                        actionIds.length,
                        Arrays.toString(actionIds)
                );
            }
        }
    }

}
