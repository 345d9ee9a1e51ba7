/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

public class RequestTypeQueryBuilder {

    private Integer serviceDeskId;
    private PagedRequest pagedRequest = new SimplePagedRequest(0, 50);

    public RequestTypeQueryBuilder serviceDesk(int serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
        return this;
    }

    public RequestTypeQueryBuilder pagedRequest(PagedRequest pagedRequest) {
        this.pagedRequest = pagedRequest;
        return this;
    }

    public RequestTypeQuery build() {
        return new RequestTypeQuery(serviceDeskId, pagedRequest);
    }
}
