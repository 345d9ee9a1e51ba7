/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 * The stand-in host has no licence for the plug-in, so it hands out no object of this type.
 */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isMaintenanceExpired();

    boolean isUnlimitedNumberOfUsers();

    boolean isDataCenter();

    boolean isSubscription();

    String getLicenseType();

    Option<String> getSupportEntitlementNumber();
}
