/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.fields.screen;

import java.util.LinkedHashMap;
import java.util.Map;

public class FieldScreenManager {

    private final Map<Long, FieldScreen> screens = new LinkedHashMap<>();

    public FieldScreen getFieldScreen(Long id) {
        return screens.get(id);
    }

    public void addFieldScreen(FieldScreen fieldScreen) {
        screens.put(fieldScreen.getId(), fieldScreen);
    }
}
