/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.comment;

import com.atlassian.jira.user.ApplicationUser;

public class ServiceDeskCommentService {

    public ServiceDeskCommentCreateParametersBuilder newCreateBuilder() {
        return new ServiceDeskCommentCreateParametersBuilder();
    }

    public void createServiceDeskComment(ApplicationUser user, ServiceDeskCommentCreateParameters parameters) {
        throw new UnsupportedOperationException("Service Desk comments are not there yet in the stand-in host");
    }
}
