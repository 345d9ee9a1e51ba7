package ch.lorlenix.jira.jsu.workflow.check.fieldsrequired;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.WorkflowException;

import org.apache.commons.lang.StringUtils;

/**
 * Class handling FieldsRequired checks: every configured field must have a value.
 */
public abstract class FieldsRequiredCheck extends AbstractCheck {

    /**
     * Descriptor arg holding the ids of the required fields, joined with FIELDS_SEPARATOR. The
     * fields required REST resource and the configuration manager read the same key.
     */
    public static final String FIELDS_LIST = "hidFieldsList";
    public static final String FIELDS_SEPARATOR = "@@";

    /**
     * Descriptor arg telling how a custom field without a configuration (context) for the issue
     * is handled. Validators saved before it existed have no such arg and require every field.
     */
    public static final String CONTEXT_HANDLING = "contextHandling";
    /** Every configured field is required, whatever its context. */
    public static final String CONTEXT_HANDLING_REQUIRE = "require";
    /** A custom field without a context for the issue cannot be filled in, so it is skipped. */
    public static final String CONTEXT_HANDLING_SKIP = "skip";

    /**
     * The comment of a transition is not stored in the issue yet: it is the transient var of this
     * name.
     */
    private static final String COMMENT = "comment";

    public FieldsRequiredCheck(I18nHelper i18nHelper, IssueManager issueManager, VersionManager versionManager, ConditionCheckerFactory conditionCheckerFactory, FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper, WorkflowUtils workflowUtils, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        // The issue and version managers and the condition checker factory are what the
        // subclasses hand over; the check itself needs none of them.
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
    }

    /**
     * Main execution method of the check. Every configured field without a value adds a message.
     *
     * @param checkMode the mode (condition, validator, function or precondition) of the check
     * @param context   the {@link CheckContext}
     * @return the result {@link CheckResult} of the check
     * @throws WorkflowException Is thrown if anything goes wrong during the check
     */
    @Override
    public CheckResult performCheck(CheckMode checkMode, CheckContext context) throws WorkflowException {
        final String fieldsList = context.getArgValue(FIELDS_LIST);
        final boolean skipOutOfContext = CONTEXT_HANDLING_SKIP.equals(context.getArgValue(CONTEXT_HANDLING));
        final String customErrorMessage = context.getArgValue("customErrorMessage-textValue");

        // Conditions read the original issue; every other mode reads the current one.
        final Issue issue = context.getIssue(checkMode);
        final CheckResult checkResult = new CheckResult();

        for (String fieldId : getWorkflowUtils().getFieldIds(StringUtils.defaultString(fieldsList), FIELDS_SEPARATOR)) {
            final Field field = getWorkflowUtils().getFieldFromKey(fieldId);
            // A field that no longer exists is only logged; it cannot make the check fail.
            if (field == null) {
                LOG.error("Unable to find field with id [" + fieldId + "]");
                continue;
            }
            if (skipOutOfContext && field instanceof CustomField && ((CustomField) field).getRelevantConfig(issue) == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Field \"" + field.getName() + "\" has no context for issue " + issue.getKey() + ", not required.");
                }
                continue;
            }

            final Object value = COMMENT.equals(field.getId())
                    ? context.getTransientVarValue(COMMENT)
                    : getWorkflowUtils().getFieldValueFromIssue(issue, field);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Check field \"" + field.getName() + "\" with value [" + value + "]");
            }

            if (getWorkflowUtils().isEmptyValue(value)) {
                // A non-blank custom message replaces both generated texts completely.
                if (StringUtils.isNotBlank(customErrorMessage)) {
                    checkResult.addValidationExceptionMessage(field, customErrorMessage);
                } else {
                    // The first text is shown at the field, the second above the screen when the
                    // field is not on it.
                    checkResult.addValidationExceptionMessage(field,
                            getI18nHelper().getText("fieldsrequired-validator-view.is_required", field.getName()),
                            getI18nHelper().getText("fieldsrequired-validator-view.is_required_not_on_screen", field.getName()));
                }
            }
        }

        return checkResult;
    }
}
