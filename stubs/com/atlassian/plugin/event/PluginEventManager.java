/*
 * Stand-in for the host (the plug-in framework): only what the plug-in calls. Not the real API.
 * Sends each event to the @PluginEventListener methods of the registered listeners that take it.
 */
package com.atlassian.plugin.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PluginEventManager {

    private final Set<Object> listeners = new CopyOnWriteArraySet<>();

    public void register(Object listener) {
        listeners.add(listener);
    }

    public void unregister(Object listener) {
        listeners.remove(listener);
    }

    public void broadcast(Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(PluginEventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof RuntimeException) {
                            throw (RuntimeException) e.getCause();
                        }
                        throw new IllegalStateException("a plug-in event listener failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("cannot call " + method, e);
                    }
                }
            }
        }
    }
}
