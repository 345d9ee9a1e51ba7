/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

/** Error and warning messages, each kept once. */
public class MessageSet {

    private final Set<String> errorMessages = new LinkedHashSet<>();
    private final Set<String> warningMessages = new LinkedHashSet<>();

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public Set<String> getErrorMessages() {
        return errorMessages;
    }

    public Set<String> getWarningMessages() {
        return warningMessages;
    }

    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    public boolean hasAnyWarnings() {
        return !warningMessages.isEmpty();
    }
}
