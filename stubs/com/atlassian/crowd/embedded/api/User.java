/*
 * Stand-in for the host (Crowd): only what the plug-in calls. Not the real API.
 */
package com.atlassian.crowd.embedded.api;

public class User {

    private final String name;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
