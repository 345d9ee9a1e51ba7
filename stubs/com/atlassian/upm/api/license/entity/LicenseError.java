/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    USER_MISMATCH,
    VERSION_MISMATCH
}
