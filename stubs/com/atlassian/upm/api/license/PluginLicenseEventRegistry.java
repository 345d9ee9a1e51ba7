/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 * Keeps the registered listeners; no licence ever changes in the stand-in host, so no event is sent.
 */
package com.atlassian.upm.api.license;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PluginLicenseEventRegistry {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) {
        listeners.add(listener);
    }
}
