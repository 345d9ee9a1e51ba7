/*
 * Stand-in for the host (Jira): the post function that Jira's workflows run first on every
 * result: the issue in transition takes the status of the step it has moved to, and the change
 * goes into the transition's change items.
 */
package standin;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowStore;

import java.util.List;
import java.util.Map;

public class UpdateIssueStatusFunction implements FunctionProvider {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Map transientVars, Map args, PropertySet ps) throws com.opensymphony.workflow.WorkflowException {
        MutableIssue issue = (MutableIssue) transientVars.get("issue");
        WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");
        List<?> steps = ((WorkflowStore) transientVars.get("store")).findCurrentSteps(entry.getId());
        JiraWorkflow workflow = Host.get(WorkflowManager.class).getWorkflow(entry.getWorkflowName());
        if (!steps.isEmpty()) {
            int stepId = ((Step) steps.get(0)).getStepId();
            Status from = issue.getStatus();
            Status to = workflow.getLinkedStatus(workflow.getDescriptor().getStep(stepId));
            issue.setStatus(to);
            if (transientVars.get("changeItems") instanceof List && from != null && to != null) {
                ((List<ChangeItemBean>) transientVars.get("changeItems")).add(
                        new ChangeItemBean("jira", "status", from.getId(), from.getName(), to.getId(), to.getName()));
            }
        }
    }
}
