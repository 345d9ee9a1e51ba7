/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.plugin;

public class ComponentClassManager {

    /** A new object of the named class, made with its no-argument constructor. */
    public <T> T newInstance(String className) throws ClassNotFoundException {
        try {
            @SuppressWarnings("unchecked")
            T instance = (T) Class.forName(className).getDeclaredConstructor().newInstance();
            return instance;
        } catch (ReflectiveOperationException e) {
            if (e instanceof ClassNotFoundException) {
                throw (ClassNotFoundException) e;
            }
            throw new IllegalStateException("cannot make " + className, e);
        }
    }
}
