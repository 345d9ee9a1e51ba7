/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 * The organizations of each service desk are kept in memory.
 */
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrganizationService {

    private final Map<Integer, List<CustomerOrganization>> organizationsByServiceDesk = new LinkedHashMap<>();

    public synchronized void addOrganization(int serviceDeskId, CustomerOrganization organization) {
        organizationsByServiceDesk.computeIfAbsent(serviceDeskId, id -> new ArrayList<>()).add(organization);
    }

    public OrganizationsQueryBuilder newOrganizationsQueryBuilder() {
        return new OrganizationsQueryBuilder();
    }

    /** One page of the service desk's organizations; every user may see them. */
    public synchronized PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
        List<CustomerOrganization> found = new ArrayList<>();
        for (Map.Entry<Integer, List<CustomerOrganization>> entry : organizationsByServiceDesk.entrySet()) {
            if (query.getServiceDeskId() == null || query.getServiceDeskId().equals(entry.getKey())) {
                found.addAll(entry.getValue());
            }
        }
        return PagedResponse.page(found, query.getPagedRequest());
    }
}
