/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * Hands out the host's in-memory services from standin.Host.
 */
package com.atlassian.jira.component;

import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.PluginAccessor;

import standin.Host;

public final class ComponentAccessor {

    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return Host.get(type);
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return Host.get(type);
    }

    /**
     * This goes to the same host registry as getComponent, while Jira looks this type up among the
     * OSGi services published by plug-ins.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return Host.get(type);
    }

    public static ConstantsManager getConstantsManager() {
        return Host.get(ConstantsManager.class);
    }

    public static ProjectComponentManager getProjectComponentManager() {
        return Host.get(ProjectComponentManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return Host.get(PluginAccessor.class);
    }

    public static JiraDurationUtils getJiraDurationUtils() {
        return Host.get(JiraDurationUtils.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return Host.get(JiraAuthenticationContext.class);
    }

    public static ApplicationProperties getApplicationProperties() {
        return Host.get(ApplicationProperties.class);
    }

    public static WorkflowManager getWorkflowManager() {
        return Host.get(WorkflowManager.class);
    }

    public static VersionManager getVersionManager() {
        return Host.get(VersionManager.class);
    }

    public static UserManager getUserManager() {
        return Host.get(UserManager.class);
    }

    public static ProjectManager getProjectManager() {
        return Host.get(ProjectManager.class);
    }

    public static IssueManager getIssueManager() {
        return Host.get(IssueManager.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return Host.get(IssueLinkManager.class);
    }

    public static FieldManager getFieldManager() {
        return Host.get(FieldManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager() {
        return Host.get(FieldLayoutManager.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return Host.get(CustomFieldManager.class);
    }

    public static ComponentClassManager getComponentClassManager() {
        return Host.get(ComponentClassManager.class);
    }

    public static CommentManager getCommentManager() {
        return Host.get(CommentManager.class);
    }
}
