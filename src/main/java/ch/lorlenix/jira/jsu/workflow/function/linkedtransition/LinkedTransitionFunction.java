/*
 * A workflow post-function that fires a configured transition on issues reached from the origin
 * issue through a configured scope, optionally running as another user. Destination issues are
 * resolved and checked against scope restrictions first. Each destination is transitioned only if
 * its siblings are in allowed statuses. Field copying happens in two phases: configured fields
 * that appear on the transition screen are copied onto a separately fetched copy and passed in as
 * transition parameters, and the remaining fields are copied onto the reloaded issue afterwards,
 * with change history written. Control runs executeFunction, then triggerLinkedTransitions, which
 * calls checkSiblingStatuses, triggerTransition and copyFields for each destination.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedtransition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.TriggerTransitionException;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldsFunctionPluginFactory;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.field.exception.FieldsCopierException;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.scope.restriction.ScopeRestrictionsValidator;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionAwareFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConversionEngine;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class LinkedTransitionFunction extends AbstractPreconditionAwareFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger(LinkedTransitionFunction.class);

    private final UserManager userManager;
    private final ConstantsManager constantsManager;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final IssueService issueService;
    private final LinkedIssueUtil linkedIssueUtil;
    private final WorkflowHelper workflowHelper;
    private final FieldsCopier fieldsCopier;
    /**
     * Resolves the destination issues from the "destination"/"scopeDestination" arguments relative
     * to the origin issue.
     */
    private final ScopeResolver scopeResolver;
    /**
     * Declared with the general validator type, but the constructor only accepts the
     * linked-transition specific subtype.
     */
    private final ScopeRestrictionsValidator scopeRestrictionsValidator;
    private final EpicHelper epicHelper;

    /**
     * Returns null for a null collection and skips null configs and blank destination ids.
     * Duplicates collapse in insertion order, so destination ids "summary", "", "summary",
     * "customfield_1" become {"summary", "customfield_1"}.
     */
    private static final Function<Collection<CopyFieldConfig>, Set<String>> MAPPER_COPY_FIELD_CONFIG_TO_DEST_FIELD_IDS =
        copyFieldConfigs -> {
            if (copyFieldConfigs == null) {
                return null;
            }
            return copyFieldConfigs.stream()
                                       .filter(config -> config != null && StringUtils.isNotBlank(config.getDestFieldId()))
                                       .map(CopyFieldConfig::getDestFieldId)
                                       // Use LinkedHashSet to keep a deterministic order
                                       .collect(Collectors.toCollection(LinkedHashSet::new));
        };

    /**
     * Used to collect multiple return values.
     */
    private static class CopyFieldsResult {
        /**
         * Pairs the FieldUtils returned by the copier with the change holder that recorded that
         * same copy, so the caller can write history from both together.
         */
        private final IssueChangeHolder issueChangeHolder;
        private final FieldUtils fieldUtils;

        public CopyFieldsResult(final FieldUtils fieldUtils, final IssueChangeHolder issueChangeHolder) {
            this.issueChangeHolder = issueChangeHolder;
            this.fieldUtils = fieldUtils;
        }

        public IssueChangeHolder getIssueChangeHolder() {
            return this.issueChangeHolder;
        }

        public FieldUtils getFieldUtils() {
            return this.fieldUtils;
        }
    }

    /**
     * Construct a linked transition function.
     */
    @Inject
    public LinkedTransitionFunction(
        @ComponentImport UserManager userManager,
        @ComponentImport ConstantsManager constantsManager,
        @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
        @ComponentImport IssueService issueService,
        LinkedIssueUtil linkedIssueUtil,
        FieldsCopier fieldsCopier,
        LicenseService licenseService,
        ScopeResolver scopeResolver,
        LinkedTransitionScopeRestrictionsValidator scopeRestrictionsValidator,
        EpicHelper epicHelper,
        WorkflowHelper workflowHelper,
        @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // licenseService and analyticsService are only handed to the base class; this class keeps
        // no reference to them.
        super(licenseService, analyticsService, LinkedTransitionFunctionPluginFactory.pluginInfo);
        this.userManager = userManager;
        this.constantsManager = constantsManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.issueService = issueService;
        this.linkedIssueUtil = linkedIssueUtil;
        this.fieldsCopier = fieldsCopier;
        this.scopeResolver = scopeResolver;
        this.scopeRestrictionsValidator = scopeRestrictionsValidator;
        this.epicHelper = epicHelper;
        this.workflowHelper = workflowHelper;
    }

    /**
     * Used for the screen-phase copy: drops null configs and those whose destination is one of
     * FieldsCopier.MANAGER_ISSUE_FIELD_IDS. An empty list is returned as the same instance rather
     * than a new one.
     */
    private static List<CopyFieldConfig> filterTransitionCopyFieldConfigs(@Nonnull List<CopyFieldConfig> copyFieldConfigs) {
        return CollectionUtils.isNotEmpty(copyFieldConfigs) ? copyFieldConfigs.stream()
                .filter(
                    copyFieldConfig -> copyFieldConfig != null
                            && !FieldsCopier.MANAGER_ISSUE_FIELD_IDS.contains(copyFieldConfig.getDestFieldId())
                )
                .collect(Collectors.toList())
            : copyFieldConfigs;
    }

    /**
     * Always returns a new ArrayList, which is empty when the factory finds no copy-field
     * configuration in the arguments.
     */
    private static List<CopyFieldConfig> getCopyFieldConfigs(@Nonnull Map<String, String> args) {
        return new ArrayList<>(
            ObjectUtils.defaultIfNull(CopyFieldsFunctionPluginFactory.getConfigFromArgs(args), Collections.emptyList())
        );
    }

    @Override
    protected void executeFunction(
        final Map<String, Object> transientVars,
        Map<String, String> args,
        final PropertySet ps
    ) throws WorkflowException {
        // args is reassigned so that every later lookup, including those in the helper methods,
        // reads the converted parameter values.
        args = WorkflowParamsConversionEngine.applyConversions(args, LinkedTransitionFunctionPluginFactory.WORKFLOW_PARAMS_CONVERTERS);
        final Issue issue = this.getIssue(transientVars);
        final ApplicationUser caller = this.getCallerUser(transientVars, args);
        // Optional user to run as; the switcher below chooses the execution user from this value
        // and the caller.
        final ApplicationUser performTransitionAsUser = WorkflowParamsUtil.getApplicationUser(this.userManager, "performTransitionAsUser", args);

        try {
            // try-with-resources closes the switcher when the block ends, including when
            // triggering throws.
            try (final AuthenticationContextSwitcher switcher = new AuthenticationContextSwitcher(
                this.jiraAuthenticationContext, caller, performTransitionAsUser)) {
                // The transition comment comes from transientVars under "comment" and may be null;
                // it is later passed to the field copier as the message.
                this.triggerLinkedTransitions(issue, switcher.getExecutionUser(), (String) transientVars.get("comment"), args);
            }
        }
        catch (Exception e) {
            // convert the exception into a WorkflowException
            throw new WorkflowException(e.getMessage());
        }
    }

    /**
     * Trigger the transitions on linked issues. If config option is set, it copies fields automatically and adds a comment.
     * The comment to be add can be set via {@code fillCommentField} argument.
     *
     * @param originIssue The originating issue from which the transitions should be triggered; must not be null.
     * @param fillCommentField The comment to put on the field.
     */
    private void triggerLinkedTransitions(
        final Issue originIssue,
        final ApplicationUser caller,
        final String fillCommentField,
        final Map<String, String> args) throws FieldsCopierException, TriggerTransitionException {

        // The transition and resolution are read once and reused for every destination issue.
        final int transitionId = WorkflowParamsUtil.getInteger(args);
        final String resolutionId = WorkflowParamsUtil.getText(args);

        Collection<Issue> issuesToTrigger = this.scopeResolver.getIssues("destination", "scopeDestination", args, originIssue, caller);
        final String restrictionNotSatisfiedMsg = this.scopeRestrictionsValidator.validate("source", "destination", args, Collections.singleton(originIssue), issuesToTrigger);
        // A non-empty message aborts the whole run: no destination is transitioned and no fields
        // are copied, and only a debug line is logged.
        if (StringUtils.isNotEmpty(restrictionNotSatisfiedMsg)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Restriction not satisfied: " + restrictionNotSatisfiedMsg);
            }
            return;
        }

        // Parsed once and shared by both copy phases of every destination issue.
        final List<CopyFieldConfig> copyFieldConfigs = getCopyFieldConfigs(args);

        // An exception for one destination propagates out of the loop, so destinations after it
        // are not processed.
        for (final Issue issueToTrigger : issuesToTrigger) {
            if (this.checkSiblingStatuses(originIssue, issueToTrigger, caller, args)) {
                // Returns the destination field ids already delivered as transition parameters, so
                // the copy below does not write them a second time.
                final Collection<String> omitDestFieldIds =
                    this.triggerTransition(caller, originIssue, issueToTrigger, caller, transitionId, resolutionId, fillCommentField, copyFieldConfigs);

                // refetch the issue and make it mutable again!
                MutableIssue mutableIssue = IssueUtils.getMutableIssueById(this.issueService, caller, issueToTrigger.getId());

                // The copy runs on the issue reloaded after the transition, so it starts from
                // post-transition values. It also runs when the transition was not allowed; the
                // omit list is then empty and every configured field is copied.
                final CopyFieldsResult copyFieldsResult =
                    this.copyFields(caller, originIssue, mutableIssue, fillCommentField, copyFieldConfigs, omitDestFieldIds);

                // History is written only for the change items of this post-transition copy; the
                // screen-phase copy in triggerTransition records none.
                copyFieldsResult.getFieldUtils().writeChangeHistory(
                    this.issueService,
                    caller,
                    copyFieldsResult.getIssueChangeHolder().getChangeItems()
                );
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Some sibling issues have an invalid status. Not triggering transition on " + issueToTrigger.getKey());
            }
        }
    }

    /**
     * Siblings are the issues sharing the destination's relation to the origin. With statuses
     * {Done} and a parent scope, a parent whose subtasks are the origin (In Progress) and B (Done)
     * passes, while B being Open blocks the transition.
     */
    private boolean checkSiblingStatuses(
        final Issue originIssue,
        final Issue issueToTrigger,
        final ApplicationUser caller,
        final Map<String, ?> args) {

        final Collection<Status> statuses = WorkflowParamsUtil.getMultipleStatuses(this.constantsManager, args);

        // No configured statuses means no sibling condition, so every destination qualifies.
        if (statuses.isEmpty()) {
            return true;
        }

        final ScopeType scopeType = WorkflowParamsUtil.getScopeType(args);
        // The scope target is only consulted for the PARENT and EPIC scope types.
        final ScopeTarget scopeTarget = WorkflowParamsUtil.getScopeTarget("destination", args);

        switch (scopeType) {
            case ISSUE_LINKING:
                final LinkEnd linkEnd = WorkflowParamsUtil.getLinkEnd("scopeDestination", args);
                // The link end is reversed to walk from the destination back across the same link
                // type, which yields the origin and its siblings.
                final LinkEnd reversedLinkEnd = linkEnd.cloneReversed();
                final Collection<Issue> siblings = this.linkedIssueUtil.getLinkedIssues(issueToTrigger, reversedLinkEnd, caller);
                return checkSiblingStatuses(originIssue, siblings, statuses);
            case PARENT:
                switch (scopeTarget) {
                    case PARENT:
                        return checkSiblingStatuses(originIssue, issueToTrigger.getSubTaskObjects(), statuses);
                    case SUB_TASK:
                        return true; // in this case it makes no sense
                    default:
                        // Unsupported combinations throw IllegalArgumentException, which
                        // executeFunction turns into a WorkflowException.
                        throw new IllegalArgumentException("ScopeTarget." + scopeTarget + " not supported for ScopeType.PARENT .");
                }
            case EPIC:
                switch (scopeTarget) {
                    case EPIC:
                        return checkSiblingStatuses(originIssue, this.epicHelper.getIssuesInEpic(issueToTrigger, caller), statuses);
                    case ISSUE_IN_EPIC:
                        return true; // in this case it makes no sense
                    default:
                        throw new IllegalArgumentException("ScopeTarget." + scopeTarget + " not supported for ScopeType.EPIC .");
                }
            case JQL:
                return true; // not working for JQL (currently not supported)
            default:
                throw new IllegalArgumentException("ScopeType." + scopeType + " not supported.");
        }
    }

    /**
     * The origin is skipped via equals, so its own status never blocks; the first other sibling
     * outside the allowed statuses returns false, and an empty collection returns true.
     */
    private boolean checkSiblingStatuses(final Issue originIssue, final Collection<Issue> siblings, final Collection<Status> statuses) {
        for (final Issue siblingIssue : siblings) {
            if (!siblingIssue.equals(originIssue) && !statuses.contains(siblingIssue.getStatus())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The availability check, screen lookup and transition use applicationUser, while issue
     * loading and field copying use caller; triggerLinkedTransitions passes the same user for
     * both.
     */
    private Collection<String> triggerTransition(
        final ApplicationUser caller,
        final Issue sourceIssue,
        final Issue targetIssue,
        final ApplicationUser applicationUser,
        final int transitionId,
        final String resolutionId,
        final String fillCommentField,
        final List<CopyFieldConfig> copyFieldConfigs) throws FieldsCopierException, TriggerTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("trigger transition " + transitionId + " on issue " + targetIssue.getKey() + " ...");
        }

        final Collection<String> omitDestFieldIds;

        if (this.workflowHelper.isWorkflowActionAllowed(targetIssue, applicationUser, transitionId)) {
            final MutableIssue mutableTargetIssue = IssueUtils.makeIssueMutable(this.issueService, targetIssue, caller);

            // handle Copy Fields for fields on the transition screen
            final Set<String> screenFieldIds = this.workflowHelper.getTransitionScreenFieldIds(mutableTargetIssue, applicationUser, transitionId);
            // A null mapper result is replaced by an empty set, so the screen match below never
            // sees null.
            final Set<String> destFieldIds = ObjectUtils.defaultIfNull(
                MAPPER_COPY_FIELD_CONFIG_TO_DEST_FIELD_IDS.apply(copyFieldConfigs),
                Collections.emptySet());

            // Two-phase copying is used only when at least one configured destination field is on
            // the transition screen. For example, screen {summary, resolution} and destinations
            // {customfield_1, resolution} match on resolution.
            final boolean screenHasDestFieldIds = !screenFieldIds.isEmpty() && destFieldIds.stream().anyMatch(screenFieldIds::contains);

            // determine transition params
            final Map<String, Object> transitionParams;
            if (screenHasDestFieldIds) {
                // copy dest fields to issue's copy
                final MutableIssue targetIssueCopy = IssueUtils.getMutableIssueById(this.issueService, caller, mutableTargetIssue.getId());
                // The omit list is empty here, and the returned change holder is discarded, so no
                // history is written for this phase.
                this.copyFields(caller, sourceIssue, targetIssueCopy, fillCommentField,
                    // No manager fields should be set on any screen
                    filterTransitionCopyFieldConfigs(copyFieldConfigs),
                    Collections.emptyList());

                // copied fields become transition params
                transitionParams = this.workflowHelper.getFieldParamsFromIssue(targetIssueCopy, applicationUser, transitionId, null);

                // exclude transition params from copy fields in order to prevent copy twice
                omitDestFieldIds = CollectionUtils.intersection(destFieldIds, transitionParams.keySet());
            } else {
                // Without a matching screen field, the parameters reflect the issue's current
                // values and nothing is omitted from the later copy.
                transitionParams = this.workflowHelper.getFieldParamsFromIssue(mutableTargetIssue, applicationUser, transitionId, null);
                omitDestFieldIds = Collections.emptyList();
            }

            // run the workflow
            this.workflowHelper.triggerTransition(mutableTargetIssue, applicationUser, transitionId, resolutionId, transitionParams);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Linked transition " + transitionId + " executed on " + mutableTargetIssue.getKey() + ".");
            }
        } else {
            // An unavailable transition is skipped without an error, and the empty omit list lets
            // the later copy write every configured field.
            omitDestFieldIds = Collections.emptyList();
            if (LOGGER.isDebugEnabled()) {
                // Available transition ids are only computed when debug logging is on, so the
                // extra lookup costs nothing otherwise.
                final int[] transitionIds = this.workflowHelper.getAvailableWorkflowActions(targetIssue, applicationUser);
                final String transitionIdsAsString = Arrays.stream(transitionIds)
                        .mapToObj(String::valueOf)
                        .collect(Collectors.joining(","));
                LOGGER.debug("workflow transition " + transitionId + " is not available for user: "
                        + applicationUser.getUsername() + "! [transition id's available: " + transitionIdsAsString + "]");
            }
        }

        return omitDestFieldIds;
    }

    /**
     * Drops configs whose destination is in omitDestFieldIds; when either list is empty the
     * configs pass unchanged, null entries included. The exceptions the copier can throw for
     * incompatible values become FieldsCopierException.
     */
    private CopyFieldsResult copyFields(
        final ApplicationUser caller,
        final Issue originIssue,
        final MutableIssue mutableIssue,
        final String message,
        final List<CopyFieldConfig> copyFieldConfigs,
        final Collection<String> omitDestFieldIds) throws FieldsCopierException {

        // skip omitFields for copy field
        final List<CopyFieldConfig> modifiedCopyListConfig = CollectionUtils.isNotEmpty(copyFieldConfigs) && CollectionUtils.isNotEmpty(omitDestFieldIds)
            ? copyFieldConfigs
                  .stream()
                  .filter(config -> config != null && !omitDestFieldIds.contains(config.getDestFieldId()))
                  .collect(Collectors.toList())
            : copyFieldConfigs;

        try {
            // A new change holder per call keeps the change items of the two copy phases separate.
            final IssueChangeHolder issueChangeHolder = new DefaultIssueChangeHolder();
            final FieldUtils fieldUtils = this.fieldsCopier.copyFields(caller, originIssue, mutableIssue, modifiedCopyListConfig,
                message, issueChangeHolder);
            return new CopyFieldsResult(fieldUtils, issueChangeHolder);
        } catch (final TypeMismatchException | ValueLookupException e) {
            // The wrapped exception is kept as the cause, and its message is added to a fixed
            // prefix.
            throw new FieldsCopierException("Incompatible fields for Copy Field. " + e.getMessage(), e);
        }
    }

}
