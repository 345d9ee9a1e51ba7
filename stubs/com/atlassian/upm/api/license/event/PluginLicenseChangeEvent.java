/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 */
package com.atlassian.upm.api.license.event;

public class PluginLicenseChangeEvent {
}
