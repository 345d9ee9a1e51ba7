/*
 * Empties configured fields on the issues that a scope setting selects, as a post function. The
 * base class supplies a change holder that starts with the transition's change items.
 * executeFunction reads the field ids, switches the authentication context, resolves the
 * destination issues and checks the scope restrictions, then hands each destination issue to
 * clearFields. Issues for which IssueChangeHolderHelper asks for an own holder get a fresh holder,
 * and their history is written at once. Changes to all other issues go into the base class holder.
 * Each clear sets the field value to null through WorkflowUtils.
 */
package ch.lorlenix.jira.jsu.workflow.function.clearfieldvalue;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.IssueChangeHolderHelper;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;
import ch.lorlenix.jira.jsu.workflow.function.AbstractPreserveChangesPostFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Post function that clears the configured fields ("field", "field2", ...) of every destination
 * issue that the scope settings resolve.
 */
@Scanned
public class ClearFieldValuePostFunction extends AbstractPreserveChangesPostFunction {
    private static final Logger LOG = LoggerFactory.getLogger(ClearFieldValuePostFunction.class);

    /**
     * All collaborators are injected once and held in final fields, so no state carries over from
     * one call to the next.
     */
    private final I18nHelper i18nHelper;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final IssueService issueService;
    private final WorkflowUtils workflowUtils;
    private final WorkflowHelper workflowHelper;
    private final ScopeResolver scopeResolver;
    private final ScopeRestrictionsValidator scopeRestrictionsValidator;

    @Inject
    public ClearFieldValuePostFunction(
            @ComponentImport I18nHelper i18nHelper,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            @ComponentImport IssueService issueService,
            WorkflowUtils workflowUtils,
            WorkflowHelper workflowHelper,
            ScopeResolver scopeResolver,
            ScopeRestrictionsValidator scopeRestrictionsValidator,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Analytics are reported under the configuration factory's plugin info, so the factory and
        // the post function share one label.
        super(licenseService, analyticsService, ClearFieldValueFunctionPluginFactory.pluginInfo);
        this.i18nHelper = i18nHelper;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.issueService = issueService;
        this.workflowUtils = workflowUtils;
        this.workflowHelper = workflowHelper;
        this.scopeResolver = scopeResolver;
        this.scopeRestrictionsValidator = scopeRestrictionsValidator;
    }

    /**
     * Returns without changes in three cases: no configured fields, no destination issues, or a
     * restriction message. A WorkflowException from clearFields leaves the loop at once, so issues
     * handled earlier keep their cleared values and later ones are not touched.
     */
    @Override
    protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, IssueChangeHolder holder) throws WorkflowException {
        // This is checked before the issue or any user is looked up, so a configuration with no
        // fields costs nothing more.
        List<String> clearFieldIds = ClearFieldValueFunctionPluginFactory.getConfigFromArgs(args);
        if (clearFieldIds.isEmpty()) {
            if (LOG.isDebugEnabled()) LOG.debug("No fields configured. Doing nothing.");
            return;
        }

        MutableIssue issue = getIssue(transientVars);
        ApplicationUser caller = getCallerUser(transientVars, args);
        ApplicationUser runAsUser = WorkflowParamsUtil.getApplicationUser(userManager, RunAsUserWorkflowPluginFactory.RUN_AS_USER_PREFIX, args);
        // Scope resolution and clearing run as the execution user that the switcher picks; it is
        // closed on every way out of the block.
        try (AuthenticationContextSwitcher switcher = new AuthenticationContextSwitcher(jiraAuthenticationContext, caller, runAsUser)) {
            ApplicationUser executionUser = switcher.getExecutionUser();

            // The execution user from the switcher is passed on, so the issues are resolved as
            // that user and not as the caller.
            Collection<Issue> destinationIssues = scopeResolver.getIssues("destination", "scopeDestination", args, issue, executionUser);
            if (destinationIssues.isEmpty()) {
                if (LOG.isDebugEnabled()) LOG.debug("No destination issues found. Doing nothing.");
                return;
            }

            // A non-empty message means the scope does not fit the issue in transition. The
            // function then clears nothing and lets the transition go on. Params saved without a scope
            // type act on the issue in transition alone and are not checked, because a missing
            // scope type would match every restriction.
            String restrictionNotSatisfiedMsg = WorkflowParamsUtil.getScopeType(args) == null ? ""
                    : scopeRestrictionsValidator.validate("source", "destination", args, Collections.singleton(issue), destinationIssues);
            // isNotEmpty treats null like the empty string, so a validator that returns null also
            // lets the clearing go ahead.
            if (StringUtils.isNotEmpty(restrictionNotSatisfiedMsg)) {
                if (LOG.isDebugEnabled()) LOG.debug("Restriction not satisfied: " + restrictionNotSatisfiedMsg);
                return;
            }

            // Computed once before the loop because it depends only on the transient vars.
            boolean isCreateTransition = workflowHelper.isCreateTransition(transientVars);
            for (Issue destinationIssue : destinationIssues) {
                // The resolved Issue is loaded again as a MutableIssue for the execution user,
                // since setting a field value needs a mutable issue.
                MutableIssue mutableDestinationIssue = IssueUtils.makeIssueMutable(issueService, destinationIssue, executionUser);
                if (IssueChangeHolderHelper.isOwnIssueChangeHolderRequired(isCreateTransition, issue, destinationIssue)) {
                    // No transition records these changes, so they get their own holder and the
                    // history is written right away.
                    IssueChangeHolder ownIssueChangeHolder = new DefaultIssueChangeHolder();
                    // Clearing runs first, so the history call below receives exactly the items
                    // that this one issue produced.
                    clearFields(executionUser, mutableDestinationIssue, clearFieldIds, ownIssueChangeHolder);
                    new FieldUtils(mutableDestinationIssue).writeChangeHistory(issueService, executionUser, ownIssueChangeHolder.getChangeItems());
                } else {
                    // Items put here are written back to the transient vars by the base class
                    // after this method returns.
                    clearFields(executionUser, mutableDestinationIssue, clearFieldIds, holder);
                }
            }
        }
    }

    /**
     * A field id that no longer resolves is skipped with a warning. A field whose value cannot be
     * cleared fails the transition.
     */
    private void clearFields(ApplicationUser user, MutableIssue issue, List<String> clearFieldIds, IssueChangeHolder issueChangeHolder) throws WorkflowException {
        // Fields are cleared in configured order. For example, ids "a", "missing" and "b" clear a,
        // log a warning for missing, and still clear b.
        for (String fieldId : clearFieldIds) {
            Field field = workflowUtils.getFieldFromKey(fieldId);
            if (field == null) {
                LOG.warn("Field '" + fieldId + "' not found. It is not cleared on " + issue.getKey() + ".");
                continue;
            }
            try {
                // A null value clears the field, and the change item is added to the given holder.
                workflowUtils.setFieldValue(user, issue, field, null, issueChangeHolder);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is wrapped, with the field name, issue key and
                // cause message. Other runtime exceptions pass through unchanged.
                throw new WorkflowException(i18nHelper.getText("workflow-function.clearFieldValue-function.error.not_cleared",
                        field.getName(), issue.getKey(), e.getMessage()), e);
            }
        }
    }
}
