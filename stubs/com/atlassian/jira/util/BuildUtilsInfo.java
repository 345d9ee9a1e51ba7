/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.util;

/** The version and build number of the host. */
public class BuildUtilsInfo {

    private volatile String version = "8.20.0";
    private volatile int applicationBuildNumber = 820000;

    public String getVersion() {
        return version;
    }

    public int getApplicationBuildNumber() {
        return applicationBuildNumber;
    }

}
