package ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.JsdService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.AuthenticationContextSwitcher;
import ch.lorlenix.jira.jsu.util.IssueChangeHolderHelper;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.MacroParser;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.FieldUtils;
import ch.lorlenix.jira.jsu.util.field.FieldValueConcatenator;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.field.exception.TypeMismatchException;
import ch.lorlenix.jira.jsu.util.field.exception.ValueLookupException;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.workflow.function.AbstractPreserveChangesPostFunction;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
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
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Post function that sets the configured field ("field.name") of every destination issue that the
 * scope settings resolve to the configured value ("field.value"), or appends the value to the
 * field's current value ("append.value"). Macros in the value (see {@link MacroParser}) are
 * resolved against the issue in transition. The special destinations NEW_COMMENT and
 * NEW_INTERNAL_COMMENT add the value as a comment instead.
 */
@Scanned
public class UpdateIssueCustomFieldPostFunction extends AbstractPreserveChangesPostFunction {
    private static final Logger LOG = LoggerFactory.getLogger(UpdateIssueCustomFieldPostFunction.class);

    /**
     * An appended text is joined to the current text with a blank (the value itself is trimmed
     * when it is converted). Values of multi-value fields are added as further values.
     */
    private static final String APPEND_SEPARATOR = " ";
    private static final String MACRO_TOKEN = "%%";

    private final CommentManager commentManager;
    private final I18nHelper i18nHelper;
    private final IssueService issueService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;
    private final FieldValueConcatenator fieldValueConcatenator;
    private final ScopeResolver scopeResolver;
    private final UpdateIssueCustomFieldScopeRestrictionsValidator scopeRestrictionsValidator;
    private final WorkflowHelper workflowHelper;
    private final WorkflowUtils workflowUtils;
    private final JsdService jsdService;
    private final MacroParser macroParser;

    @Inject
    public UpdateIssueCustomFieldPostFunction(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport CommentManager commentManager,
            @ComponentImport I18nHelper i18nHelper,
            @ComponentImport IssueService issueService,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager,
            FieldTypeConverter fieldTypeConverter,
            FieldValueConcatenator fieldValueConcatenator,
            LicenseService licenseService,
            ScopeResolver scopeResolver,
            UpdateIssueCustomFieldScopeRestrictionsValidator scopeRestrictionsValidator,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            JsdService jsdService,
            MacroParser macroParser,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // The application properties and the field type converter are what the subclass hands
        // over; this function needs neither.
        super(licenseService, analyticsService, UpdateIssueCustomFieldFunctionPluginFactory.pluginInfo);
        this.commentManager = commentManager;
        this.i18nHelper = i18nHelper;
        this.issueService = issueService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.fieldValueConcatenator = fieldValueConcatenator;
        this.scopeResolver = scopeResolver;
        this.scopeRestrictionsValidator = scopeRestrictionsValidator;
        this.workflowHelper = workflowHelper;
        this.workflowUtils = workflowUtils;
        this.jsdService = jsdService;
        this.macroParser = macroParser;
    }

    @Override
    protected void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, IssueChangeHolder holder) throws WorkflowException {
        String fieldId = args.get(UpdateIssueCustomFieldFunctionPluginFactory.FIELD_NAME);
        if (StringUtils.isBlank(fieldId)) {
            if (LOG.isDebugEnabled()) LOG.debug("No field configured. Doing nothing.");
            return;
        }
        String configuredValue = args.get(UpdateIssueCustomFieldFunctionPluginFactory.FIELD_VALUE);
        // %%ADD_CURRENT_USER%% adds the user to the users already in the field, so it always
        // appends.
        boolean append = Boolean.parseBoolean(args.get(UpdateIssueCustomFieldFunctionPluginFactory.APPEND_VALUE))
                || MacroParser.ADD_CURRENT_USER_MACRO.equals(configuredValue);

        MutableIssue issue = getIssue(transientVars);
        ApplicationUser caller = getCallerUser(transientVars, args);
        ApplicationUser runAsUser = WorkflowParamsUtil.getApplicationUser(userManager, RunAsUserWorkflowPluginFactory.RUN_AS_USER_PREFIX, args);
        // Everything below runs as the execution user that the switcher picks from the caller and
        // runAsUser. Try-with-resources closes the switcher on early returns and exceptions too.
        try (AuthenticationContextSwitcher switcher = new AuthenticationContextSwitcher(jiraAuthenticationContext, caller, runAsUser)) {
            ApplicationUser executionUser = switcher.getExecutionUser();

            Collection<Issue> destinationIssues = scopeResolver.getIssues("destination", "scopeDestination", args, issue, executionUser);
            if (destinationIssues.isEmpty()) {
                if (LOG.isDebugEnabled()) LOG.debug("No destination issues found. Doing nothing.");
                return;
            }

            // A non-empty message means the scope does not fit the issue in transition. The
            // function then does nothing and lets the transition go on. Params saved without a scope
            // type act on the issue in transition alone and are not checked, because a missing
            // scope type would match every restriction.
            String restrictionNotSatisfiedMsg = WorkflowParamsUtil.getScopeType(args) == null ? ""
                    : scopeRestrictionsValidator.validate("source", "destination", args, Collections.singleton(issue), destinationIssues);
            if (StringUtils.isNotEmpty(restrictionNotSatisfiedMsg)) {
                if (LOG.isDebugEnabled()) LOG.debug("Restriction not satisfied: " + restrictionNotSatisfiedMsg);
                return;
            }

            if (UpdateIssueCustomFieldFunctionPluginFactory.isSpecialCopyDestination(fieldId)) {
                String commentText = parseValue(issue, executionUser, null, configuredValue);
                for (Issue destinationIssue : destinationIssues) {
                    addComment(fieldId, executionUser, destinationIssue, commentText);
                }
                return;
            }

            Field field = workflowUtils.getFieldFromKey(fieldId);
            if (field == null) {
                LOG.warn("Field '" + fieldId + "' not found. No issue is updated.");
                return;
            }
            // The macros read the issue in transition, so every destination gets the same value.
            String newValue = parseValue(issue, executionUser, field, configuredValue);

            boolean isCreateTransition = workflowHelper.isCreateTransition(transientVars);
            for (Issue destinationIssue : destinationIssues) {
                MutableIssue mutableDestinationIssue = IssueUtils.makeIssueMutable(issueService, destinationIssue, executionUser);
                if (IssueChangeHolderHelper.isOwnIssueChangeHolderRequired(isCreateTransition, issue, destinationIssue)) {
                    // No transition records these changes, so they get their own holder and the
                    // history is written right away.
                    IssueChangeHolder ownIssueChangeHolder = new DefaultIssueChangeHolder();
                    updateField(executionUser, mutableDestinationIssue, field, newValue, append, ownIssueChangeHolder);
                    new FieldUtils(mutableDestinationIssue).writeChangeHistory(issueService, executionUser, ownIssueChangeHolder.getChangeItems());
                } else {
                    updateField(executionUser, mutableDestinationIssue, field, newValue, append, holder);
                }
            }
        }
    }

    /**
     * A macro with a wrong syntax fails the transition.
     */
    private String parseValue(Issue issue, ApplicationUser user, Field field, String configuredValue) throws WorkflowException {
        try {
            return macroParser.parseAndReplaceMacrosInString(issue, user, field, configuredValue, MACRO_TOKEN);
        } catch (IllegalArgumentException e) {
            throw new WorkflowException(i18nHelper.getText("workflow-function.updateanyissuefield-function.error.invalid_value",
                    configuredValue, e.getMessage()), e);
        }
    }

    /**
     * In append mode the value is added after the field's current value; otherwise it replaces
     * it. A value the field cannot take fails the transition.
     */
    private void updateField(ApplicationUser user, MutableIssue issue, Field field, String newValue, boolean append, IssueChangeHolder issueChangeHolder) throws WorkflowException {
        try {
            Object value = newValue;
            if (append) {
                Object currentValue = workflowUtils.getFieldValueFromIssue(issue, field);
                value = fieldValueConcatenator.concatenate(newValue, currentValue, issue, field, CopyMode.APPEND, APPEND_SEPARATOR);
            }
            workflowUtils.setFieldValue(user, issue, field, value, issueChangeHolder);
        } catch (TypeMismatchException | ValueLookupException | IllegalArgumentException e) {
            throw new WorkflowException(i18nHelper.getText("workflow-function.updateanyissuefield-function.error.not_updated",
                    field.getName(), issue.getKey(), e.getMessage()), e);
        }
    }

    /**
     * Blank text adds no comment. An internal comment is visible to the service desk agents only.
     */
    private void addComment(String specialDestinationId, ApplicationUser user, Issue issue, String commentText) {
        if (StringUtils.isBlank(commentText)) {
            return;
        }
        if (SpecialCopyDestination.NEW_INTERNAL_COMMENT.name().equals(specialDestinationId)) {
            jsdService.createServiceDeskComment(user, user, commentText, issue, false);
        } else {
            commentManager.create(issue, user, commentText, true);
        }
    }
}
