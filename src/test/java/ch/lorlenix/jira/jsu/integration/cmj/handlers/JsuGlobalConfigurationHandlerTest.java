/*
 * Checks how the global configuration handler carries the Google Maps API key through export,
 * import and delete. Each test exports while key 1 is stored, then stores key 2, and then imports
 * the snapshot. Restore overwrites the stored key. Merge sets the key only when none is stored.
 * Delete clears it.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import standin.ConfigurationManager;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;

class JsuGlobalConfigurationHandlerTest {

    private Fixture fixture;
    private ConfigurationManager cmj;
    private ConfigurationService settings;
    private ExportContext export;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        cmj = new ConfigurationManager(fixture.host);
        settings = fixture.host.getBean(ConfigurationService.class);
        export = new ExportContext();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void exportThenRestoreBringsBackTheGoogleMapsKey() {
        // The snapshot captures maps-key-1; maps-key-2 is saved only afterwards, so the import's
        // effect can be seen.
        settings.saveGoogleMapsApiKey("maps-key-1");
        Map<String, String> snapshot = cmj.exportGlobalConfiguration(export);
        settings.saveGoogleMapsApiKey("maps-key-2");

        // Restore overwrites the stored key with the snapshot's key.
        cmj.importGlobalConfiguration(snapshot, context(ImportMode.RESTORE));

        assertEquals("maps-key-1", settings.getGoogleMapsApiKey());
    }

    @Test
    void mergeSetsTheKeyOnlyWhereNoneIsSetAndDeleteClearsIt() {
        settings.saveGoogleMapsApiKey("maps-key-1");
        Map<String, String> snapshot = cmj.exportGlobalConfiguration(export);
        settings.saveGoogleMapsApiKey("maps-key-2");

        // Merge leaves an existing key alone, so maps-key-2 stays.
        cmj.importGlobalConfiguration(snapshot, context(ImportMode.MERGE));
        assertEquals("maps-key-2", settings.getGoogleMapsApiKey());

        // After delete, the getter returns null, so the next merge sees no key.
        cmj.deleteGlobalConfiguration();
        assertNull(settings.getGoogleMapsApiKey());

        // With no key stored, merge now writes the snapshot's key.
        cmj.importGlobalConfiguration(snapshot, context(ImportMode.MERGE));
        assertEquals("maps-key-1", settings.getGoogleMapsApiKey());
    }

    /**
     * The lookup is built from the export context's reference collector, so references recorded
     * during export can be resolved on import.
     */
    private ImportContext context(ImportMode mode) {
        return new ImportContext(mode, new ReferenceLookup(export.getReferenceCollector()));
    }
}
