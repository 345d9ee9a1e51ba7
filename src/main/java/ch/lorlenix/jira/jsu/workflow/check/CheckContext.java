/*
 * Wraps the workflow transient variables, arguments and property set so a check can pick the issue
 * to inspect and read its precondition settings. getIssue chooses the issue by check mode. The
 * precondition getters read the configuration arguments and fall back to fixed defaults when a
 * value is missing or can't be turned into the expected type.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import ch.lorlenix.jira.jsu.workflow.WorkflowExecutionContext;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionMode;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionMode;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

public final class CheckContext extends WorkflowExecutionContext {
  public CheckContext(
      Map<String, Object> transientVars,
      Map<String, String> args,
      PropertySet propertySet) {
    super(transientVars, args, propertySet);
  }

  /**
   * Conditions read the original issue, and every other mode reads the current one.
   */
  public Issue getIssue(CheckMode checkMode) throws DataAccessException {
    if (CheckMode.CONDITION == checkMode) {
      return getOriginalIssue();
    } else {
      return getCurrentIssue();
    }
  }

  public boolean isConfiguredAsPrecondition() {
    // Only the presence of the key matters, so any value, even an empty one, marks the check as a
    // precondition.
    return getArgs().containsKey("precondition");
  }

  public boolean getPreconditionResultValue() {
    // When no earlier step stored a result, the precondition counts as passed (TRUE).
    return (boolean) getTransientVars().getOrDefault("ch.lorlenix.jira.jsu.workflow.precondition.result.value", Boolean.TRUE);
  }

  public PreconditionMode getPreconditionMode() {
    String mode = WorkflowParamsUtil.getText("preconditionMode", getArgs());

    // Enum.valueOf throws for a null or unknown name, so both fall back to DISCARD, but only a
    // non-null unknown name is logged.
    try {
      return PreconditionMode.valueOf(mode);
    } catch (Exception ex) {
      if (mode != null && LOG.isWarnEnabled()) {
        LOG.warn("Unknown Precondition Mode '" + mode + "', will use " + PreconditionMode.DISCARD);
      }

      return PreconditionMode.DISCARD;
    }
  }

  public boolean getPreconditionNegateResult() {
    Boolean negateResult = WorkflowParamsUtil.getBoolean("preconditionNegateResult", getArgs());
    // A null result from the parameter parser counts as false.
    return negateResult != null && negateResult;
  }

  public PreconditionAwareFunctionMode getPreconditionAwareFunctionMode() {
    String mode = WorkflowParamsUtil.getText("preconditionAwareFunctionMode", getArgs());

    // Same fallback as the precondition mode, with ALWAYS as the default.
    try {
      return PreconditionAwareFunctionMode.valueOf(mode);
    } catch (Exception ex) {
      if (mode != null && LOG.isWarnEnabled()) {
        LOG.warn("Unknown PreconditionAwareFunction Mode '" + mode + "', will use " + PreconditionAwareFunctionMode.ALWAYS);
      }

      return PreconditionAwareFunctionMode.ALWAYS;
    }
  }
}
