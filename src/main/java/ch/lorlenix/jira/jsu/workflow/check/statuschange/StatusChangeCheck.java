/*
 * Decides whether a transition moves the issue to a different workflow step. It reads the action
 * id, the workflow descriptor and the current steps from the transient variables. The target step
 * comes from following the action id to the action's unconditional result; the source step is the
 * first non-null current step. The result is FALSE only when both steps are known and equal, any
 * missing piece gives TRUE, and the mode is not consulted.
 */
package ch.lorlenix.jira.jsu.workflow.check.statuschange;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.SafeTypeCastUtil;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.AbstractCheck;
import ch.lorlenix.jira.jsu.workflow.check.CheckContext;
import ch.lorlenix.jira.jsu.workflow.check.CheckMode;
import ch.lorlenix.jira.jsu.workflow.check.CheckResult;

import com.atlassian.jira.util.I18nHelper;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.SimpleStep;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.PredicateUtils;

public class StatusChangeCheck extends AbstractCheck {

  public StatusChangeCheck(
      final I18nHelper i18nHelper,
      final FieldCollectionsUtils fieldCollectionsUtils,
      final LicenseService licenseService,
      final WorkflowHelper workflowHelper,
      final WorkflowUtils workflowUtils,
      final AnalyticsService analyticsService,
      final AnalyticsPluginInfo pluginInfo) {
    super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, pluginInfo);
  }

  @Override
  public CheckResult performCheck(@Nonnull CheckMode mode, @Nonnull CheckContext context) {

    // Each value is cast safely, so a missing or wrongly typed value gives null. Once one link is
    // null, the later lookups in the chain are skipped and also give null.
    Integer actionId = SafeTypeCastUtil.safeCastAsType(Integer.class, context.getTransientVarValue(TRANSIENT_VAR_KEYS.actionId.name()));
    WorkflowDescriptor workflowDescriptor = actionId != null ?
        SafeTypeCastUtil.safeCastAsType(WorkflowDescriptor.class, context.getTransientVarValue(TRANSIENT_VAR_KEYS.descriptor.name())) :
        null;
    ActionDescriptor actionDescriptor = workflowDescriptor != null ?
        workflowDescriptor.getAction(actionId) :
        null;
    // Only the unconditional result is used, so a target reached through a conditional result is
    // never seen.
    ResultDescriptor resultDescriptor = actionDescriptor != null ?
        actionDescriptor.getUnconditionalResult() :
        null;
    Collection<SimpleStep> currentSteps = SafeTypeCastUtil.safeCastAsCollectionOfType(SimpleStep.class,
        context.getTransientVarValue(TRANSIENT_VAR_KEYS.currentSteps.name()));

    // find returns the first non-null step, or null when the collection is null or empty.
    SimpleStep simpleStep = (SimpleStep) CollectionUtils.find(currentSteps, PredicateUtils.notNullPredicate());
    Integer sourceStep = simpleStep != null ? simpleStep.getStepId() : null;
    Integer targetStep = resultDescriptor != null ? resultDescriptor.getStep() : null;

    if (sourceStep != null && targetStep != null) {
      // Example: source step 1 and target step 3 give TRUE; a transition from step 3 back to step
      // 3 gives FALSE.
      return !Objects.equals(sourceStep, targetStep) ? CheckResult.TRUE : CheckResult.FALSE;
    }

    // When either step cannot be worked out, the check passes rather than blocking the transition.
    return CheckResult.TRUE;
  }
}
