/*
 * Runs as a workflow post function that copies attachments from one set of issues to another.
 * executeFunction reads the transitioning issue and the configured users, then works under the
 * execution user chosen by AuthenticationContextSwitcher. It resolves source and destination
 * issues through ScopeResolver and hands each source–destination pair to AttachmentUtil. The field
 * ids and operation name it passes are constants on CopyMoveAttachmentsPostFunctionPluginFactory,
 * which writes those same keys into the descriptor args that arrive here as args.
 */
package ch.lorlenix.jira.jsu.workflow.function.copymoveattachments;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.AttachmentUtil;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.workflow.function.AbstractPreserveChangesPostFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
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
import java.util.Map;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class CopyMoveAttachmentsPostFunction extends AbstractPreserveChangesPostFunction {

    private static final Logger LOG = Logger.getLogger(CopyMoveAttachmentsPostFunction.class);

    private final IssueService issueService;
    private final CustomFieldManager customFieldManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final I18nHelper i18nHelper;
    private final ScopeResolver scopeResolver;
    private final AttachmentUtil attachmentUtil;

    @Inject
    public CopyMoveAttachmentsPostFunction(
            final LicenseService licenseService,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport IssueService issueService,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            @ComponentImport I18nHelper i18nHelper,
            AttachmentUtil attachmentUtil,
            ScopeResolver scopeResolver,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {

        // The same pluginInfo instance the configuration factory uses is passed up, so the post
        // function and its factory carry one AnalyticsPluginInfo.
        super(licenseService, analyticsService, CopyMoveAttachmentsPostFunctionPluginFactory.pluginInfo);

        this.customFieldManager = customFieldManager;
        this.issueService = issueService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.i18nHelper = i18nHelper;
        this.attachmentUtil = attachmentUtil;
        this.scopeResolver = scopeResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, IssueChangeHolder changeHolder) throws WorkflowException {

        MutableIssue originIssue = getIssue(transientVars);
        ApplicationUser callerUser = getCallerUser(transientVars, args);
        // The user named under the runAsUser descriptor arg is looked up through UserManager;
        // together with the caller it decides the execution user.
        ApplicationUser runAsUser = WorkflowParamsUtil.getApplicationUser(userManager, "runAsUser", args);
        // try-with-resources closes the switcher when the block ends, whether the copying finishes
        // normally or throws.
        try (AuthenticationContextSwitcher authenticationContextSwitcher = new AuthenticationContextSwitcher(jiraAuthenticationContext, callerUser, runAsUser)) {
            // Every scope lookup, mutable-issue conversion and copy below uses this user, not
            // callerUser.
            ApplicationUser user = authenticationContextSwitcher.getExecutionUser();

            //source and destination issues
            Collection<Issue> sourceIssues = scopeResolver.getIssues("source", "scopeSource", args, originIssue, user);
            // Each side reads its scope settings from args under its own key pair, and both
            // lookups receive originIssue and the execution user.
            Collection<Issue> destinationIssues = scopeResolver.getIssues("destination", "scopeDestination", args, originIssue, user);

            // Copying needs at least one issue on each side; if either collection is empty,
            // nothing is changed and the only effect is a debug log.
            if (sourceIssues.size() == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No source issues found. Doing nothing.");
                }
            } else if (destinationIssues.size() == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No destination issues found. Doing nothing.");
                }
            } else {
                // Every source is paired with every destination: 2 sources and 3 destinations give
                // 6 pairs, and each pair copies existing attachments and then transition
                // attachments.
                for (Issue sourceIssue : sourceIssues) {
                    MutableIssue mutableSourceIssue = IssueUtils.makeIssueMutable(issueService, sourceIssue, user);
                    // i counts the destinations handled for the current source and restarts at 0
                    // for each source, so the final flag below is worked out per source.
                    int i = 0;
                    for (Issue destinationIssue : destinationIssues) {
                        // This runs for each source–destination pair, so a destination is
                        // converted once per source rather than once overall.
                        MutableIssue mutableDestinationIssue = IssueUtils.makeIssueMutable(issueService, destinationIssue, user);
                        //copy existing attachments, i.e. already transitioned on source issue
                        attachmentUtil.copyExistingAttachments(originIssue, mutableSourceIssue, user, mutableDestinationIssue, args, customFieldManager, CopyMoveAttachmentsPostFunctionPluginFactory.FIELD_EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID);
                        // Incrementing before the check makes i equal destinationIssues.size()
                        // only on the last iteration: with 3 destinations the final flag goes
                        // false, false, true.
                        i++;
                        //the last destination issue gets the final flag set
                        if(i == destinationIssues.size()) {
                            //copy still to be transitioned attachments
                            attachmentUtil.copyTransitionAttachments(originIssue, mutableSourceIssue, user, mutableDestinationIssue, args, customFieldManager, CopyMoveAttachmentsPostFunctionPluginFactory.FIELD_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, CopyMoveAttachmentsPostFunctionPluginFactory.TRANSITION_ATTACHMENTS_OPERATION, true);
                        } else {
                            //copy still to be transitioned attachments
                            attachmentUtil.copyTransitionAttachments(originIssue, mutableSourceIssue, user, mutableDestinationIssue, args, customFieldManager, CopyMoveAttachmentsPostFunctionPluginFactory.FIELD_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, CopyMoveAttachmentsPostFunctionPluginFactory.TRANSITION_ATTACHMENTS_OPERATION, false);
                        }
                    }
                }
            }
        }
    }
}
