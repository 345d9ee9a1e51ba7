/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.HashMap;
import java.util.Map;

import standin.Host;

/**
 * Runs one transition of one issue as one user, with the values of the transition screen.
 * Only finding the transition and its screen is there yet in the stand-in host.
 */
public class WorkflowTransitionUtil {

    private MutableIssue issue;
    private String userKey;
    private int actionId;
    private Map<String, Object> params = new HashMap<>();

    public void setIssue(MutableIssue issue) {
        this.issue = issue;
    }

    public void setUserkey(String userKey) {
        this.userKey = userKey;
    }

    public void setAction(int actionId) {
        this.actionId = actionId;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /** Whether the transition shows a screen, which is so when its action names a view. */
    public boolean hasScreen() {
        JiraWorkflow workflow = Host.get(WorkflowManager.class).getWorkflow(issue);
        ActionDescriptor action = workflow == null ? null : workflow.getDescriptor().getAction(actionId);
        return action != null && action.getView() != null;
    }

    public FieldScreenRenderer getFieldScreenRenderer() {
        throw new UnsupportedOperationException("transition screens are not there yet in the stand-in host");
    }

    public ErrorCollection validate() {
        throw new UnsupportedOperationException("running a workflow transition is not there yet in the stand-in host");
    }

    public ErrorCollection progress() {
        throw new UnsupportedOperationException("running a workflow transition is not there yet in the stand-in host");
    }
}
