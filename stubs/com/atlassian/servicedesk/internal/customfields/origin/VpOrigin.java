/*
 * Stand-in for the host (Jira Service Desk): only what the plug-in calls. Not the real API.
 * The value of the request type field of a request: the portal and the request type it came from.
 */
package com.atlassian.servicedesk.internal.customfields.origin;

public class VpOrigin {

    private final String portalKey;
    private final String requestTypeKey;

    public VpOrigin(String portalKey, String requestTypeKey) {
        this.portalKey = portalKey;
        this.requestTypeKey = requestTypeKey;
    }

    public String getPortalKey() {
        return portalKey;
    }

    public String getRequestTypeKey() {
        return requestTypeKey;
    }

    @Override
    public String toString() {
        return portalKey + "/" + requestTypeKey;
    }
}
