/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Errors a host service reports: general messages, and messages per field. */
public class ErrorCollection {

    private final List<String> errorMessages = new ArrayList<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty() || !errors.isEmpty();
    }
}
