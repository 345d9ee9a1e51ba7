/*
 * Checks when the analytics client's global properties are rebuilt. The client is read by
 * reflection from the service's private keenClient field, and the test first checks that no
 * project is configured, so no event leaves the host. A first event leaves the global properties
 * null. After a licence change event is published, the next event fills them with plugin info
 * holding the plugin key and the host plugin's version.
 */
package ch.lorlenix.jira.jsu.analytics.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import io.keen.client.java.KeenClient;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.HostStart;

class KeenAnalyticsServiceImplTest {

    private HostStart host;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void aLicenceChangeRebuildsTheGlobalPropertiesOnTheNextEvent() throws Exception {
        KeenAnalyticsServiceImpl keen = host.getBean(KeenAnalyticsServiceImpl.class);
        // keenClient is private, so reflection is the only way to inspect the client's state here.
        Field clientField = KeenAnalyticsServiceImpl.class.getDeclaredField("keenClient");
        clientField.setAccessible(true);
        KeenClient client = (KeenClient) clientField.get(keen);
        assertNull(client.getDefaultProject(), "a keen.io project is configured: the event would leave the host");

        keen.postEvent(AnalyticsEvent.ADMINISTRATION, new AnalyticsEventInfo());
        // Posting an event alone does not build the global properties.
        assertNull(client.getGlobalProperties(), "rebuilt without a licence change");

        // The licence change only marks the properties for rebuilding; the rebuild happens on the
        // postEvent that follows.
        Host.get(PluginLicenseEventRegistry.class).publish(new PluginLicenseChangeEvent());
        keen.postEvent(AnalyticsEvent.ADMINISTRATION, new AnalyticsEventInfo());

        Map<?, ?> pluginInfo = (Map<?, ?>) client.getGlobalProperties().get("pluginInfo");
        assertNotNull(pluginInfo, "not rebuilt after the licence change");
        assertEquals(ConfigurationService.JSU_PLUGIN_KEY, pluginInfo.get("pluginKey"));
        assertEquals(Host.get(Plugin.class).getPluginInformation().getVersion(), pluginInfo.get("version"));
    }
}
