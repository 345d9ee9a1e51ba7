/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.license;

import java.util.ArrayList;
import java.util.List;

/** Keeps the licenses installed in the host, in the order they were added. */
public class JiraLicenseManager {

    private final List<LicenseDetails> licenses = new ArrayList<>();

    /** Stand-in: how a test or the host installs a license. */
    public synchronized void addLicense(LicenseDetails license) {
        licenses.add(license);
    }

    public synchronized Iterable<LicenseDetails> getLicenses() {
        return new ArrayList<>(licenses);
    }
}
