/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 */
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {

    /** Index of the first item of the page. */
    int getStart();

    /** Most items on the page. */
    int getLimit();
}
