/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * The commands, errors and parameter binding are webwork 1.4's ActionSupport; standin.Actions
 * serves the requests (XSRF check, web-sudo, views).
 */
package com.atlassian.jira.web.action;

import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.Host;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

/**
 * Base of the host's web actions: "Alias!command" runs doCommand(), a plain request runs
 * validation and doExecute(); the current user and request, and the host services.
 */
public class JiraWebActionSupport extends webwork.action.ActionSupport implements CommandDriven {

    public ApplicationUser getLoggedInUser() {
        return Host.get(JiraAuthenticationContext.class).getLoggedInUser();
    }

    /** The request being served, or null outside a request. */
    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    /** The token a form of this request sends back as "atl_token". */
    public String getXsrfToken() {
        return Host.get(XsrfTokenGenerator.class).generateToken(getHttpRequest());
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
