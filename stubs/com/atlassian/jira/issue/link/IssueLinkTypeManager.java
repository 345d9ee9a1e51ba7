/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueLinkTypeManager {

    private final Map<Long, IssueLinkType> issueLinkTypes = new LinkedHashMap<>();
    private long lastId = 10000L;

    /** Adds a link type under a new id (for the host or a test; the plug-in does not call it). */
    public IssueLinkType createIssueLinkType(String name, String outward, String inward, String style) {
        IssueLinkType issueLinkType = new IssueLinkType(++lastId, name, outward, inward, style);
        issueLinkTypes.put(issueLinkType.getId(), issueLinkType);
        return issueLinkType;
    }

    public IssueLinkType getIssueLinkType(Long id) {
        return issueLinkTypes.get(id);
    }

    public Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks) {
        List<IssueLinkType> found = new ArrayList<>();
        for (IssueLinkType issueLinkType : issueLinkTypes.values()) {
            if (!excludeSystemLinks || !issueLinkType.isSystemLinkType()) {
                found.add(issueLinkType);
            }
        }
        return found;
    }
}
