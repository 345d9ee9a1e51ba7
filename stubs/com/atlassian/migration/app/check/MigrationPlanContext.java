/*
 * Stand-in for the host (the cloud migration assistant): only what the plug-in calls. Not the real API.
 */
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;

public class MigrationPlanContext {

    private final String planName;
    private final List<Container> containers;

    public MigrationPlanContext(String planName, List<Container> containers) {
        this.planName = planName;
        this.containers = new ArrayList<>(containers);
    }

    public String getPlanName() {
        return planName;
    }

    public List<Container> getContainers() {
        return containers;
    }
}
