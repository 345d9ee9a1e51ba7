/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 * One thing a migration plan takes along, e.g. a project (type "JiraProject", id = project key).
 */
package com.atlassian.migration.app.check;

public class Container {

    private final String type;
    private final String id;

    public Container(String type, String id) {
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }
}
