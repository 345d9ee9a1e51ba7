/*
 * Stand-in for the host (Jira): its component registry. Every host service is one in-memory
 * instance, created on first use; ComponentAccessor and the plug-in's Spring context hand them out.
 */
package standin;

import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class Host {

    /** The host's stores are plain maps: a request and work on a thread of its own take turns on them. */
    public static final ReentrantLock STORES = new ReentrantLock();

    private static final Map<Class<?>, Object> components = new ConcurrentHashMap<>();
    /** The host's own implementation of each host interface that the plug-in asks for. */
    private static final Map<String, String> implementations = Map.of(
            "com.atlassian.jira.issue.index.IssueIndexingService", "com.atlassian.jira.issue.index.IssueIndexManager",
            "com.atlassian.jira.jql.parser.JqlQueryParser", "com.atlassian.jira.jql.parser.DefaultJqlQueryParser");

    private Host() {
    }

    /** The one instance of a host type: registered, or made with its no-argument constructor. */
    public static <T> T get(Class<T> type) {
        Object found = components.get(type);
        if (found == null) {
            for (Object component : components.values()) {
                if (type.isInstance(component)) {
                    return type.cast(component);
                }
            }
            if (implementations.containsKey(type.getName())) {
                try {
                    return type.cast(get(Class.forName(implementations.get(type.getName()))));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                return null;
            }
            try {
                found = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("the host cannot make " + type.getName(), e);
            }
            Object earlier = components.putIfAbsent(type, found);
            if (earlier != null) {
                found = earlier;
            }
        }
        return type.cast(found);
    }

    /** Registers an instance under its own type, for types that the host does not make itself. */
    public static void register(Class<?> type, Object instance) {
        components.put(type, instance);
    }

    /** Whether a type belongs to the host (and not to the plug-in, Java or a library). */
    public static boolean isHostType(Class<?> type) {
        String name = type.getName();
        return name.startsWith("com.atlassian.") || name.startsWith("com.botronsoft.")
                || name.startsWith("org.ofbiz.");
    }

    /** Forgets every instance: the next run starts from an empty host. */
    public static void reset() {
        components.clear();
    }
}
