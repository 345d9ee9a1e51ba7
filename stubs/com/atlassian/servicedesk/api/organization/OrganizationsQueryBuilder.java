/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

public class OrganizationsQueryBuilder {

    private Integer serviceDeskId;
    private PagedRequest pagedRequest = new SimplePagedRequest(0, 50);

    public OrganizationsQueryBuilder serviceDeskId(int serviceDeskId) {
        this.serviceDeskId = serviceDeskId;
        return this;
    }

    public OrganizationsQueryBuilder pagedRequest(PagedRequest pagedRequest) {
        this.pagedRequest = pagedRequest;
        return this;
    }

    public OrganizationsQuery build() {
        return new OrganizationsQuery(serviceDeskId, pagedRequest);
    }
}
