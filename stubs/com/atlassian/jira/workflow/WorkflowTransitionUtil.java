/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Host;
import standin.WorkflowEngine;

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

    /** The fields of the transition's screen (the action's meta attribute "jira.fieldscreen.id"). */
    public FieldScreenRenderer getFieldScreenRenderer() {
        List<FieldScreenRenderLayoutItem> items = new ArrayList<>();
        JiraWorkflow workflow = Host.get(WorkflowManager.class).getWorkflow(issue);
        Object screenId = workflow.getDescriptor().getAction(actionId).getMetaAttributes().get("jira.fieldscreen.id");
        FieldScreen screen = screenId == null ? null : Host.get(FieldScreenManager.class).getFieldScreen(Long.valueOf(screenId.toString()));
        if (screen != null) {
            for (String fieldId : screen.getFieldIds()) {
                OrderableField<?> field = Host.get(FieldManager.class).getOrderableField(fieldId);
                if (field != null) {
                    items.add(new FieldScreenRenderLayoutItem(field));
                }
            }
        }
        return new FieldScreenRenderer(items);
    }

    /** The stand-in has no screen validation of its own: the workflow's validators run in progress. */
    public ErrorCollection validate() {
        return new ErrorCollection();
    }

    public ErrorCollection progress() {
        return WorkflowEngine.transition(issue, Host.get(UserManager.class).getUserByKey(userKey), actionId, params);
    }
}
