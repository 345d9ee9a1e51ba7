/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 * The change history of each issue, kept in memory, oldest first.
 */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChangeHistoryManager {

    private final Map<Long, List<ChangeItemBean>> changeItems = new ConcurrentHashMap<>();

    /**
     * Records the changes made to an issue, as the host does when it stores them: a change without a
     * time gets the time it is stored.
     */
    public void addChangeItems(Issue issue, List<ChangeItemBean> items) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (ChangeItemBean item : items) {
            if (item.getCreated() == null) {
                item.setCreated(now);
            }
        }
        changeItems.computeIfAbsent(issue.getId(), id -> new ArrayList<>()).addAll(items);
    }

    /** The changes of one field of an issue, oldest first. */
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> found = new ArrayList<>();
        for (ChangeItemBean item : changeItems.getOrDefault(issue.getId(), new ArrayList<>())) {
            if (fieldName.equals(item.getField())) {
                found.add(item);
            }
        }
        return found;
    }
}
