/*
 * Copies configured field values from one source issue into one or more destination issues when a
 * workflow transition runs. executeFunction first upgrades legacy saved arguments, then runs as
 * the caller or an optional run-as user for the rest of the work. It resolves the source and
 * destination issues from the scope settings and checks them against the scope restrictions; a
 * failed check stops the function. Each destination is then made mutable and handed to copyFields.
 * Only the issue in transition records its changes in the workflow's own change holder; every
 * other destination gets its own holder, and its history is written straight away.
 */
package ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldsFunctionPluginFactory;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;
import ch.lorlenix.jira.jsu.workflow.function.AbstractPreserveChangesPostFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConversionEngine;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class CopyValueFromOtherFieldPostFunction extends AbstractPreserveChangesPostFunction {
    private static final Logger LOG = Logger.getLogger(CopyValueFromOtherFieldPostFunction.class);

    private final IssueService issueService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final FieldsCopier fieldsCopier;
    private final ScopeResolver scopeResolver;
    /**
     * Declared as the base validator type, but the constructor accepts only the copy-value
     * subclass, so the copy-value restriction set is the one applied.
     */
    private final ScopeRestrictionsValidator scopeRestrictionsValidator;

    @Inject
    public CopyValueFromOtherFieldPostFunction(
            @ComponentImport IssueService issueService,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            LicenseService licenseService,
            FieldsCopier fieldsCopier,
            ScopeResolver scopeResolver,
            CopyValueFromOtherFieldScopeRestrictionsValidator scopeRestrictionsValidator,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // The same pluginInfo instance is passed to the configuration factory, so analytics from
        // execution and from configuration carry the same labels.
        super(licenseService, analyticsService, CopyValueFromOtherFieldPostFunctionPluginFactory.pluginInfo);
        this.issueService = issueService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.fieldsCopier = fieldsCopier;
        this.scopeResolver = scopeResolver;
        this.scopeRestrictionsValidator = scopeRestrictionsValidator;
    }

    @Override
    public void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, IssueChangeHolder holder) throws WorkflowException {
        // Conversion must run before any lookup, because configurations saved in the legacy form
        // only gain the scope and field.copyField keys at this step.
        args = WorkflowParamsConversionEngine.applyConversions(args, CopyValueFromOtherFieldPostFunctionPluginFactory.WORKFLOW_PARAMS_CONVERTERS);
        MutableIssue issue = getIssue(transientVars);
        ApplicationUser caller = getCallerUser(transientVars, args);
        ApplicationUser runAsUser = WorkflowParamsUtil.getApplicationUser(userManager, "runAsUser", args);
        // Try-with-resources ends the switcher on every exit, including the early returns below,
        // so the execution user applies only inside this block.
        try (AuthenticationContextSwitcher switcher = new AuthenticationContextSwitcher(jiraAuthenticationContext, caller, runAsUser)) {
            ApplicationUser executionUser = switcher.getExecutionUser();

            // An empty source scope is not an error: it is logged at debug level and the function
            // returns without copying anything.
            Collection<Issue> sourceIssues = scopeResolver.getIssues("source", "scopeSource", args, issue, executionUser);
            if (sourceIssues.size() == 0) {
                if (LOG.isDebugEnabled()) LOG.debug("No source issues found. Doing nothing.");
                return;
            } else if (sourceIssues.size() > 1) {
                if (LOG.isDebugEnabled()) LOG.debug("Several source issues found. Using only 1.");
            }
            // Only the first issue in the collection's iteration order is used. For example, if
            // the scope resolves three source issues, values come from the first and the other two
            // are ignored.
            Issue sourceIssue = sourceIssues.iterator().next();

            Collection<Issue> destinationIssues = scopeResolver.getIssues("destination", "scopeDestination", args, issue, executionUser);
            if (destinationIssues.size() == 0) {
                if (LOG.isDebugEnabled()) LOG.debug("No destination issues found. Doing nothing.");
                return;
            }

            // The source is passed as a singleton because only that one issue feeds the copy, so
            // restrictions are judged against exactly what will be used.
            String restrictionNotSatisfiedMsg = scopeRestrictionsValidator.validate("source", "destination", args, Collections.singleton(sourceIssue), destinationIssues);
            // A null or empty message means every restriction passed. Any other text cancels the
            // whole copy, with no destination changed.
            if (StringUtils.isNotEmpty(restrictionNotSatisfiedMsg)) {
                if (LOG.isDebugEnabled()) LOG.debug("Restriction not satisfied: " + restrictionNotSatisfiedMsg);
                return;
            }

            for (Issue destinationIssue : destinationIssues) {
                MutableIssue mutableDestinationIssue = IssueUtils.makeIssueMutable(issueService, destinationIssue, executionUser);
                // Only a destination equal to the issue in transition receives the workflow's
                // holder, so its changes go where the other post functions record theirs; every
                // other destination gets null here.
                copyFields(executionUser, sourceIssue, mutableDestinationIssue, transientVars, args, destinationIssue.equals(issue) ? holder : null);
            }
        }
    }

    /**
     * The issueChangeHolder argument chooses the path: null means the destination is not the issue
     * in transition, so a new holder is created and its change history is written at once.
     */
    private void copyFields(ApplicationUser user, Issue originIssue, MutableIssue mutableIssue, Map<String, Object> transientVars, Map<String, String> args, IssueChangeHolder issueChangeHolder) {
        // The copy configuration is parsed from the args again for each destination issue.
        List<CopyFieldConfig> copyFields = CopyFieldsFunctionPluginFactory.getConfigFromArgs(args);
        try {
            if (issueChangeHolder == null) {
                issueChangeHolder = new DefaultIssueChangeHolder();
                FieldUtils fieldUtils = fieldsCopier.copyFields(user, originIssue, mutableIssue, copyFields, (String) transientVars.get("comment"), issueChangeHolder);
                // The change items collected in the local holder are written as history through
                // the FieldUtils that the copier returned, using the execution user.
                fieldUtils.writeChangeHistory(issueService, user, issueChangeHolder.getChangeItems());
            } else {
                fieldsCopier.copyFields(user, originIssue, mutableIssue, copyFields, (String) transientVars.get("comment"), issueChangeHolder);
            }
        } catch (TypeMismatchException | ValueLookupException e) {
            // Type mismatch and lookup failures are only logged, so the transition is not aborted
            // and the caller's loop goes on to the next destination.
            LOG.warn("Incompatible fields for Copy Field. " + e.getMessage(), e);
        }
    }
}
