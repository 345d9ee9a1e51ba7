/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Map;

import standin.Host;

/** A named workflow of the host and its osworkflow descriptor. */
public class JiraWorkflow {

    /** The meta attribute of a step that holds the id of the status the step stands for. */
    private static final String STEP_STATUS_KEY = "jira.status.id";

    private final String name;
    private final WorkflowDescriptor descriptor;

    public JiraWorkflow(String name, WorkflowDescriptor descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    public String getName() {
        return name;
    }

    public WorkflowDescriptor getDescriptor() {
        return descriptor;
    }

    /** The status the step stands for, or null. */
    public Status getLinkedStatus(StepDescriptor step) {
        if (step == null) {
            return null;
        }
        Map<?, ?> meta = step.getMetaAttributes();
        Object statusId = meta == null ? null : meta.get(STEP_STATUS_KEY);
        return statusId == null ? null : Host.get(ConstantsManager.class).getStatus(statusId.toString());
    }
}
