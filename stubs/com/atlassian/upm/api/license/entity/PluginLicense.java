/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 * A plain holder: made with no arguments, filled through its setters.
 */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public class PluginLicense {

    private Option<LicenseError> error = Option.none();
    private boolean evaluation;
    private boolean maintenanceExpired;
    private boolean unlimitedNumberOfUsers;
    private boolean dataCenter;
    private boolean subscription;
    private String licenseType;
    private Option<String> supportEntitlementNumber = Option.none();

    public Option<LicenseError> getError() {
        return error;
    }

    public void setError(Option<LicenseError> error) {
        this.error = error;
    }

    public boolean isEvaluation() {
        return evaluation;
    }

    public void setEvaluation(boolean evaluation) {
        this.evaluation = evaluation;
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpired;
    }

    public void setMaintenanceExpired(boolean maintenanceExpired) {
        this.maintenanceExpired = maintenanceExpired;
    }

    public boolean isUnlimitedNumberOfUsers() {
        return unlimitedNumberOfUsers;
    }

    public void setUnlimitedNumberOfUsers(boolean unlimitedNumberOfUsers) {
        this.unlimitedNumberOfUsers = unlimitedNumberOfUsers;
    }

    public boolean isDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(boolean dataCenter) {
        this.dataCenter = dataCenter;
    }

    public boolean isSubscription() {
        return subscription;
    }

    public void setSubscription(boolean subscription) {
        this.subscription = subscription;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public Option<String> getSupportEntitlementNumber() {
        return supportEntitlementNumber;
    }

    public void setSupportEntitlementNumber(Option<String> supportEntitlementNumber) {
        this.supportEntitlementNumber = supportEntitlementNumber;
    }
}
