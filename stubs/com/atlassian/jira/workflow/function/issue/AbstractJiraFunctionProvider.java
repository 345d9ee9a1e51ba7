/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.WorkflowUtil;

import java.util.Map;

import standin.Host;

/** Base of a post function: reads the issue and the caller from the transition's variables. */
public abstract class AbstractJiraFunctionProvider implements com.opensymphony.workflow.FunctionProvider {

    /** The issue in transition, held under "issue". */
    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }

    protected String getCallerKey(Map transientVars, Map args) {
        return WorkflowUtil.getCallerKey(transientVars);
    }

    /** The user running the transition, or null when anonymous or unknown. */
    protected ApplicationUser getCallerUser(Map transientVars, Map args) {
        String key = getCallerKey(transientVars, args);
        return key == null ? null : Host.get(UserManager.class).getUserByKey(key);
    }
}
