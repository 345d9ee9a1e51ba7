/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.WorkflowContext;

import java.util.Map;

public class WorkflowUtil {

    /** The key of the user running the transition, from the workflow context, or null. */
    public static String getCallerKey(Map<String, ?> transientVars) {
        Object context = transientVars == null ? null : transientVars.get("context");
        return context instanceof WorkflowContext ? ((WorkflowContext) context).getCaller() : null;
    }
}
