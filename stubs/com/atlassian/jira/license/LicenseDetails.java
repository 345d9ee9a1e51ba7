/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.license;

import com.atlassian.extras.api.jira.JiraLicense;

/** One license installed in the host. */
public class LicenseDetails {

    private final JiraLicense jiraLicense;
    private final String licenseType;
    private final String supportEntitlementNumber;
    /**
     * These flags start false and change only through the setters, unlike Jira, where they are
     * read from the installed license.
     */
    private boolean evaluation;
    private boolean dataCenter;
    private boolean developer;

    public LicenseDetails(JiraLicense jiraLicense, String licenseType, String supportEntitlementNumber) {
        this.jiraLicense = jiraLicense;
        this.licenseType = licenseType;
        this.supportEntitlementNumber = supportEntitlementNumber;
    }

    public JiraLicense getJiraLicense() {
        return jiraLicense;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public String getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(boolean dataCenter) {
        this.dataCenter = dataCenter;
    }

    public boolean isDeveloper() {
        return developer;
    }

    public void setDeveloper(boolean developer) {
        this.developer = developer;
    }
}
