/*
 * Stand-in for the host (UPM licensing): only what the plug-in calls. Not the real API.
 * Keeps the registered listeners. The licence itself never changes in the stand-in host (it stays
 * "no licence"); publish is the host's side that tells the listeners a licence change event.
 */
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventListener;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PluginLicenseEventRegistry {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    /** Calls the @EventListener methods of the registered listeners that take the event. */
    public void publish(PluginLicenseChangeEvent event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException("a licence event listener failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot call " + method, e);
                    }
                }
            }
        }
    }
}
