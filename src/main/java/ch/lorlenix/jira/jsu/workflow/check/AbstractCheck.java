/*
 * Runs one check, supplied by a subclass through performCheck, in the OSWorkflow roles of
 * condition, function and validator. Each final entry point first checks the license for its role,
 * wraps the workflow inputs in a new CheckContext, posts an execution analytics event and then
 * dispatches by mode. In precondition mode the check's outcome is negated if configured, combined
 * with the earlier precondition result by AND or OR, and written back to a transient variable. As
 * an ordinary validator the check runs only when the precondition-aware mode accepts the stored
 * precondition result. Its failures become error messages that depend on whether each field is on
 * the transition screen. As a function it acts only in precondition mode.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.LicenseHelper;
import ch.lorlenix.jira.jsu.util.ValidatorErrorsBuilder;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionMode;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply performCheck and may use the field helpers; the three entry points are final,
 * so every role goes through the same license, context and analytics steps.
 */
public abstract class AbstractCheck implements Check
{
    /** The log. */
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    /**
     * Constant names double as transient variable keys through toString(), so renaming a constant
     * changes the key that is looked up.
     */
    protected enum TRANSIENT_VAR_KEYS
    {
        actionId, configuration, context, currentSteps, descriptor, entry, issue, originalissueobject, pkey, store
    }

    /** The i18n helper. */
    private final I18nHelper i18nHelper;

    /** The license service. */
    private final LicenseService licenseService;

    /** The workflow utils. */
    private final WorkflowUtils workflowUtils;

    /** The field collections utils. */
    private final FieldCollectionsUtils fieldCollectionsUtils;

    /** The workflow helper. */
    private final WorkflowHelper workflowHelper;

    /**
     * Optional together with pluginInfo: when either is null, postAnalyticsEvent does nothing.
     */
    private final AnalyticsService analyticsService;

    private final AnalyticsPluginInfo pluginInfo;

    /**
     * Collaborators are stored as given; only analyticsService and pluginInfo are tested for null
     * before use, so the others must be supplied.
     */
    public AbstractCheck(I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils,
            LicenseService licenseService, WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils, AnalyticsService analyticsService,
            AnalyticsPluginInfo pluginInfo)
    {
        super();
        this.i18nHelper = i18nHelper;
        this.licenseService = licenseService;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.workflowHelper = workflowHelper;
        this.workflowUtils = workflowUtils;
        this.analyticsService = analyticsService;

        this.pluginInfo = pluginInfo;
    }

    protected I18nHelper getI18nHelper()
    {
        return i18nHelper;
    }

    protected WorkflowUtils getWorkflowUtils()
    {
        return workflowUtils;
    }

    protected FieldCollectionsUtils getFieldCollectionsUtils()
    {
        return fieldCollectionsUtils;
    }

    /**
     * The condition passes exactly when performCheck reports success, and any exception from
     * performCheck propagates unchanged.
     */
    @Override
    public final boolean passesCondition(Map transientVars, Map args, PropertySet ps)
            throws WorkflowException
    {
        LicenseHelper.validateLicenseForCondition(licenseService.getLicenseState());

        if (LOG.isDebugEnabled())
        {
            LOG.debug("perform check as condition");
        }

        CheckContext context = createCheckContext(transientVars, args, ps);

        postAnalyticsEvent(CheckMode.CONDITION, context);

        return performCheck(CheckMode.CONDITION, context).isSuccess();
    }

    @Override
    public final void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        LicenseHelper.validateLicenseForFunction(licenseService.getLicenseState());

        CheckContext context = createCheckContext(transientVars, args, ps);

        // As a function, only the precondition configuration does any work; its result is not
        // returned but stored in the transient variables.
        if (context.isConfiguredAsPrecondition())
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("perform check as precondition in mode " + CheckMode.PRECONDITION_FUNCTION);
            }
            postAnalyticsEvent(CheckMode.PRECONDITION_FUNCTION, context);
            performCheckAsPrecondition(CheckMode.PRECONDITION_FUNCTION, context);
        }
        else
        {
            assert false : "Post-Function should be implemented in the classic way!!!";
        }
    }

    @Override
    public final void validate(Map transientVars, Map args, PropertySet ps)
            throws InvalidInputException, WorkflowException
    {
        LicenseHelper.validateLicenseForValidator(licenseService.getLicenseState());

        CheckContext context = createCheckContext(transientVars, args, ps);

        // A precondition never raises validation errors from here: its result goes into the
        // transient variables, and an InvalidInputException from the check counts as a failed
        // check instead of reaching the user.
        if (context.isConfiguredAsPrecondition())
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("perform check as precondition in mode " + CheckMode.PRECONDITION_VALIDATOR);
            }
            postAnalyticsEvent(CheckMode.PRECONDITION_VALIDATOR, context);
            performCheckAsPrecondition(CheckMode.PRECONDITION_VALIDATOR, context);
        }
        else
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug("perform check as precondition aware validator.");
            }
            postAnalyticsEvent(CheckMode.VALIDATOR, context);
            CheckResult result = performCheckAsPreconditionAware(CheckMode.VALIDATOR, context);
            // Errors are raised only for a failed result that carries messages; a failure without
            // messages lets validate return normally.
            if (!result.isSuccess() && result.hasValidationExceptionMessages())
            {
                // A clone here means the issue already has a key while workflowHelper reports a
                // create transition.
                final boolean isClone = context.getIssue(CheckMode.VALIDATOR).getKey() != null
                        && workflowHelper.isCreateTransition(transientVars);
                ValidatorErrorsBuilder builder = createValidatorErrorsBuilder(CheckMode.VALIDATOR,
                        context, result, isClone);
                builder.process();
            }
        }
    }

    private ValidatorErrorsBuilder createValidatorErrorsBuilder(CheckMode mode,
            CheckContext context, CheckResult result, boolean isClone)
    {
        // The screen comes from the transition's action; with no screen, every message is reported
        // with its on-screen wording.
        Issue issue = context.getIssue(mode);
        FieldScreen fieldScreen = initScreen(issue, context.getTransientVars());
        boolean hasFieldScreen = (fieldScreen != null);

        ValidatorErrorsBuilder builder = new ValidatorErrorsBuilder(hasFieldScreen);

        // special handling for cloned issue
        if (isClone)
        {
            // add all messages to one line error message
            StringBuilder onelineErrorMessage = new StringBuilder();
            // Example: messages for fields Summary and Due Date give Summary: text1 | Due Date:
            // text2, and the separator goes only between entries, so there is no leading bar.
            for (ValidationExceptionMessage validationExceptionMessage : result
                    .getValidationExceptionMessages())
            {
                if (onelineErrorMessage.length() > 0)
                {
                    onelineErrorMessage.append(" | ");
                }
                onelineErrorMessage.append(validationExceptionMessage.getField().getName());
                onelineErrorMessage.append(": ");
                onelineErrorMessage.append(validationExceptionMessage.getMessageIfOnScreen());
            }

            // For clones the whole line is added as a single message-only error, and nothing is
            // attached to individual fields.
            builder.addError(onelineErrorMessage.toString());
        }
        else
        {
            // Each message is placed on its own, so one transition can produce a mix of
            // field-attached and message-only errors.
            for (ValidationExceptionMessage validationExceptionMessage : result
                    .getValidationExceptionMessages())
            {
                if (hasFieldScreen)
                {
                    // check if field is really on screen
                    // otherwise add field error with non-field-specific message on top of
                    // page
                    if (fieldCollectionsUtils.isFieldOnScreen(issue,
                            validationExceptionMessage.getField(), fieldScreen))
                    {
                        // For a field that is on the screen, the error is tied to the field unless
                        // fieldCollectionsUtils says the field cannot take a validation message;
                        // in that case the same on-screen text is added without a field.
                        if (fieldCollectionsUtils.cannotSetValidationMessageToField(validationExceptionMessage
                                .getField()))
                        {
                            builder.addError(validationExceptionMessage.getMessageIfOnScreen());
                        }
                        else
                        {
                            builder.addError(validationExceptionMessage.getField(),
                                    validationExceptionMessage.getMessageIfOnScreen());
                        }
                    }
                    else if ("aggregatetimespent".equals(validationExceptionMessage.getField()
                            .getId()))
                    {
                        // ignore missing time spent field on screen
                        builder.addError(validationExceptionMessage.getMessageIfOnScreen());
                    }
                    else
                    {
                        // A field missing from the screen, other than aggregatetimespent, is
                        // reported with its hidden-field wording as a message-only error.
                        builder.addError(validationExceptionMessage.getMessageIfHidden());
                    }
                }
                else
                {
                    // without a field screen we assume the fields are present
                    builder.addError(validationExceptionMessage.getMessageIfOnScreen());
                }
            }
        }

        return builder;
    }

    private FieldScreen initScreen(Issue issue, Map<String, Object> vars)
    {
        // A screen is looked up only when both descriptor and actionId are in the transient
        // variables; otherwise null is returned, which sends every message down the no-screen
        // path.
        if (vars.containsKey(TRANSIENT_VAR_KEYS.descriptor.toString())
                && vars.containsKey(TRANSIENT_VAR_KEYS.actionId.toString()))
        {
            final WorkflowDescriptor workflowDescriptor = (WorkflowDescriptor) vars
                    .get(TRANSIENT_VAR_KEYS.descriptor.toString());
            final Integer actionId = (Integer) vars.get(TRANSIENT_VAR_KEYS.actionId.toString());
            // The descriptor must be a WorkflowDescriptor and actionId an Integer for the casts
            // above, and a null actionId fails when it is unboxed for getAction.
            final ActionDescriptor actionDescriptor = workflowDescriptor.getAction(actionId);
            return workflowUtils.getFieldScreen(issue, actionDescriptor);
        }
        else
        {
            return null;
        }
    }

    private CheckContext createCheckContext(Map transientVars, Map args, PropertySet ps)
    {
        return new CheckContext(transientVars, args, ps);
    }

    /**
     * Perform check as precondition.
     *
     * @param mode
     *            the check mode
     * @param context
     *            the context
     * @throws WorkflowException
     *             the workflow exception
     */
    private void performCheckAsPrecondition(CheckMode mode, CheckContext context)
            throws WorkflowException
    {
        // Starts false so that an InvalidInputException, caught below, leaves the check counted as
        // failed.
        boolean result = false;
        try
        {
            result = performCheck(mode, context).isSuccess();
        }
        catch (InvalidInputException e)
        {
            // invalid input counts as a failed check
        }

        boolean previousResult = context.getPreconditionResultValue();
        boolean negateResult = context.getPreconditionNegateResult();

        if (LOG.isDebugEnabled())
        {
            LOG.debug("Precondition evaluation: previous result=" + previousResult
                    + "; performCheck result=" + result + "; negate result=" + negateResult);
        }

        // Negation applies to this check alone, before combining. Example: previous true, check
        // true and negate on give false; AND then yields false and OR yields true.
        if (negateResult)
        {
            result = !result;
        }

        switch (context.getPreconditionMode())
        {
            case AND:
                result = result && previousResult;
                break;
            case OR:
                result = result || previousResult;
                break;
            // Any other mode keeps this check's own, possibly negated, result and discards the
            // previous one.
            default:
                break;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug("new precondition result: " + result);
        }

        // The combined value replaces the earlier one in the shared transient variables, so
        // preconditions run in sequence fold their results into the same slot.
        context.setTransientVarValue("ch.lorlenix.jira.jsu.workflow.precondition.result.value", result);
    }

    /**
     * Perform check as precondition aware.
     *
     * @param mode
     *            the check mode
     * @param context
     *            the context
     * @return the check result, or CheckResult.FALSE if the precondition is not satisfied
     * @throws WorkflowException
     *             the workflow exception
     * @throws InvalidInputException
     *             the invalid input exception
     */
    private CheckResult performCheckAsPreconditionAware(CheckMode mode, CheckContext context)
            throws InvalidInputException, WorkflowException
    {
        PreconditionAwareFunctionMode preconditionAwareFunctionMode = context
                .getPreconditionAwareFunctionMode();
        boolean preconditionResultValue = context.getPreconditionResultValue();

        // ALWAYS runs the check in every case; TRUE needs the stored precondition result to be
        // true and FALSE needs it false; any other mode never runs it. Example: mode FALSE with a
        // stored result of true gives satisfied false, so CheckResult.FALSE is returned without
        // calling performCheck.
        boolean satisfied = preconditionAwareFunctionMode == PreconditionAwareFunctionMode.ALWAYS
                || (preconditionAwareFunctionMode == PreconditionAwareFunctionMode.TRUE && preconditionResultValue)
                || (preconditionAwareFunctionMode == PreconditionAwareFunctionMode.FALSE && !preconditionResultValue);

        if (LOG.isDebugEnabled())
        {
            LOG.debug("precondition aware result: mode=" + mode + "; precondition result="
                    + preconditionResultValue + "; satisfied=" + satisfied);
        }

        return satisfied ? performCheck(mode, context) : CheckResult.FALSE;
    }

    protected void isFieldRequired(CheckResult checkResult, Issue issue, Field field, String i18nKey)
    {
        // Adds a message only when the field is required for this issue, passing the field's
        // display name to the i18n text; for example, text {0} is required for the Summary field
        // reads Summary is required.
        if (fieldCollectionsUtils.isFieldRequired(issue, field))
        {
            checkResult.addValidationExceptionMessage(field, i18nHelper.getText(i18nKey,
                    field.getName()));
        }
    }

    protected final boolean isClonedCreateTransitionIssue(final Issue issue)
    {
        // null gives false; otherwise the result is true exactly when the issue has a key but no
        // id, so a stored issue with both set gives false.
        if (issue == null)
        {
            return false;
        }
        return issue.getKey() != null && issue.getId() == null;
    }

    private void postAnalyticsEvent(CheckMode mode, CheckContext context)
    {
        // Called before the check runs in every entry point, so the event is recorded even when
        // the check later throws.
        if (analyticsService != null && pluginInfo != null)
        {
            analyticsService.postEvent(
                    AnalyticsEvent.WORKFLOW_EXTENSION_EXECUTION,
                    new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                            .setWorkflowComponent(pluginInfo.getPluginType())
                            .setParameterWorkflowPluginInfo(pluginInfo)
                            .setContextForCheck(mode, context).build());
        }
    }
}
