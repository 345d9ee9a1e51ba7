/*
 * Stand-in for the host (Crowd): only what the plug-in calls. Not the real API.
 */
package com.atlassian.crowd.embedded.api;

public class Group {

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
