/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the saved filters in memory, by id. Every filter counts as a favourite of every user. */
public class SearchRequestService {

    private final Map<Long, SearchRequest> filtersById = new LinkedHashMap<>();

    /** Stand-in: how a test or the host saves a filter under an id. */
    public synchronized void addFilter(Long id, SearchRequest filter) {
        filter.setId(id);
        filtersById.put(id, filter);
    }

    /** Null, with an error in the context, when there is no such filter. */
    public synchronized SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId) {
        SearchRequest filter = filterId == null ? null : filtersById.get(filterId);
        if (filter == null && serviceContext != null) {
            serviceContext.getErrorCollection().addErrorMessage("No filter with id " + filterId);
        }
        return filter;
    }

    public synchronized Collection<SearchRequest> getFavouriteFilters(ApplicationUser user) {
        return new ArrayList<>(filtersById.values());
    }
}
