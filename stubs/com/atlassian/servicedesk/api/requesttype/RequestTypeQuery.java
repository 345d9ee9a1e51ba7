/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public class RequestTypeQuery {

    private final Integer serviceDeskId;
    private final PagedRequest pagedRequest;

    /** serviceDeskId null: the request types of all service desks. */
    public RequestTypeQuery(Integer serviceDeskId, PagedRequest pagedRequest) {
        this.serviceDeskId = serviceDeskId;
        this.pagedRequest = pagedRequest;
    }

    public Integer getServiceDeskId() {
        return serviceDeskId;
    }

    public PagedRequest getPagedRequest() {
        return pagedRequest;
    }
}
