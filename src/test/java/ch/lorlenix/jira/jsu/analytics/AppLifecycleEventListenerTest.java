/*
 * Checks that the app's lifecycle listener writes an analytics event when the host enables this
 * plugin and another when the host stops. Enabling any other plugin writes none. Log output is
 * captured around each host start, stop or broadcast.
 */
package ch.lorlenix.jira.jsu.analytics;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.HostStart;

class AppLifecycleEventListenerTest {

    @Test
    void reportsThePluginEnabledAndDisabled() throws Throwable {
        // A one-element array lets the lambdas store and reuse the started host, because a lambda
        // may only capture effectively final locals.
        HostStart[] host = new HostStart[1];

        String enabled = Fixture.logOf(() -> host[0] = HostStart.start());
        String disabled = Fixture.logOf(() -> host[0].stop());

        // Lifecycle events carry no event info, so the log prints null for it.
        assertTrue(enabled.contains("Analytics Event 'enabled' with eventInfo: null"), enabled);
        assertTrue(disabled.contains("Analytics Event 'disabled' with eventInfo: null"), disabled);
    }

    @Test
    void ignoresOtherPluginsBeingEnabled() throws Throwable {
        HostStart host = HostStart.start();
        try {
            // A plugin with a different key: broadcasting its enabled event must not produce an
            // analytics line, so the listener filters on the plugin key.
            Plugin other = new Plugin();
            other.setKey("com.example.other-app");

            String log = Fixture.logOf(() -> Host.get(PluginEventManager.class).broadcast(new PluginEnabledEvent(other)));

            assertFalse(log.contains("Analytics Event"), log);
        } finally {
            host.stop();
        }
    }
}
