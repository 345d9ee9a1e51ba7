/*
 * Checks that HostStart.start boots the plug-in from its descriptor: the descriptor's root key is
 * ConfigurationService.JSU_PLUGIN_KEY, the configuration bean is available, and with no licence
 * set up the licence state is NO_LICENSE.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.lorlenix.jira.jsu.service.ConfigurationService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LicenseState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HostStartTest {

    private HostStart host;

    @BeforeEach
    void start() throws Exception {
        // Each test gets its own freshly started host, stopped after it.
        host = HostStart.start();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void bootsThePluginFromItsDescriptor() {
        assertEquals(ConfigurationService.JSU_PLUGIN_KEY, host.getDescriptor().getDocumentElement().getAttribute("key"));
        assertNotNull(host.getBean(ConfigurationService.class));
        assertEquals(LicenseState.NO_LICENSE, host.getBean(LicenseService.class).getLicenseState().getState());
    }
}
