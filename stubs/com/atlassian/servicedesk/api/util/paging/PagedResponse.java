/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.util.paging;

import java.util.ArrayList;
import java.util.List;

public class PagedResponse<T> {

    private final List<T> results;
    private final boolean hasNextPage;
    private final PagedRequest pagedRequest;

    public PagedResponse(List<T> results, boolean hasNextPage, PagedRequest pagedRequest) {
        this.results = new ArrayList<>(results);
        this.hasNextPage = hasNextPage;
        this.pagedRequest = pagedRequest;
    }

    /** The page of items that answers pagedRequest out of the whole list. */
    public static <T> PagedResponse<T> page(List<T> all, PagedRequest pagedRequest) {
        int from = Math.min(Math.max(pagedRequest.getStart(), 0), all.size());
        int to = Math.min(from + Math.max(pagedRequest.getLimit(), 0), all.size());
        return new PagedResponse<>(all.subList(from, to), to < all.size(), pagedRequest);
    }

    public List<T> getResults() {
        return results;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public PagedRequest getPagedRequest() {
        return pagedRequest;
    }
}
