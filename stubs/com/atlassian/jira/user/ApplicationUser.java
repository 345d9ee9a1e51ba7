/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.user;

import java.util.Objects;

/** A user of the host; two users are the same when their keys are. */
public class ApplicationUser {

    private final Long id;
    private final String key;
    private final String username;
    private String displayName;
    private String emailAddress;
    private boolean active = true;

    public ApplicationUser(Long id, String key, String username, String displayName, String emailAddress) {
        this.id = id;
        this.key = key;
        this.username = username;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationUser && Objects.equals(key, ((ApplicationUser) other).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }
}
