package ch.lorlenix.jira.jsu.workflow.check;

import ch.lorlenix.jira.jsu.workflow.precondition.Precondition;

import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.Validator;
import com.opensymphony.workflow.WorkflowException;

/**
 * One type serves as precondition, OSWorkflow condition and validator. Implementations put all
 * logic in performCheck, whose mode tells which role is running.
 */
public interface Check extends Precondition, Condition, Validator
{
    /**
     * Performs the check.
     *
     * @param mode
     *            the check mode
     * @param context
     *            the context
     * @return the result object
     * @throws WorkflowException
     *             a WorkflowException
     */
    CheckResult performCheck(CheckMode mode, CheckContext context) throws WorkflowException;
}
