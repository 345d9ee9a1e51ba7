/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.web.action;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.Host;
import webwork.action.ServletActionContext;

/** Base of the host's web actions: the current user and request, and the host services. */
public class JiraWebActionSupport extends webwork.action.ActionSupport {

    public ApplicationUser getLoggedInUser() {
        return Host.get(JiraAuthenticationContext.class).getLoggedInUser();
    }

    /** The request being served, or null outside a request. */
    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    /**
     * Sends the browser to the url (relative to the context path when it starts with "/") and
     * returns NONE, since the response is done.
     */
    public String getRedirect(String url) {
        HttpServletResponse response = ServletActionContext.getResponse();
        if (response != null) {
            HttpServletRequest request = ServletActionContext.getRequest();
            String target = url.startsWith("/") && request != null ? request.getContextPath() + url : url;
            try {
                response.sendRedirect(target);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return NONE;
    }

    public PermissionManager getPermissionManager() {
        return Host.get(PermissionManager.class);
    }

    public ProjectManager getProjectManager() {
        return Host.get(ProjectManager.class);
    }
}
