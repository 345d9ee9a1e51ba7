/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 * The request types are kept in memory.
 */
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.ArrayList;
import java.util.List;

public class RequestTypeService {

    private final List<RequestType> requestTypes = new ArrayList<>();

    public synchronized void addRequestType(RequestType requestType) {
        requestTypes.add(requestType);
    }

    public RequestTypeQueryBuilder newQueryBuilder() {
        return new RequestTypeQueryBuilder();
    }

    /** One page of the service desk's request types; every user may see them. */
    public synchronized PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query) {
        List<RequestType> found = new ArrayList<>();
        for (RequestType requestType : requestTypes) {
            if (query.getServiceDeskId() == null || query.getServiceDeskId() == requestType.getServiceDeskId()) {
                found.add(requestType);
            }
        }
        return PagedResponse.page(found, query.getPagedRequest());
    }
}
