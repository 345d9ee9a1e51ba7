/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckSpec {

    private final String checkId;
    private final String title;
    private final String description;
    private final Map<String, String> stepsToResolve;

    /** stepsToResolve maps a key, as set on a CheckResult, to the instructions shown for it. */
    public CheckSpec(String checkId, String title, String description, Map<String, String> stepsToResolve) {
        this.checkId = checkId;
        this.title = title;
        this.description = description;
        this.stepsToResolve = stepsToResolve;
    }

    public String getCheckId() {
        return checkId;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, String> getStepsToResolve() {
        return stepsToResolve;
    }

    /** What is wrong with this spec; empty when it is complete. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (checkId == null || checkId.trim().isEmpty()) {
            errors.add("checkId is empty");
        }
        if (title == null || title.trim().isEmpty()) {
            errors.add("title is empty");
        }
        if (description == null || description.trim().isEmpty()) {
            errors.add("description is empty");
        }
        return errors;
    }
}
