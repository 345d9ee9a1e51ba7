/*
 * Checks that the settings action turns the analytics setting off and back on, and that the
 * configuration service sees each change. The default command renders the form. A submit with no
 * command name saves the checkbox value, and the test then reads the setting back from the
 * service.
 */
package ch.lorlenix.jira.jsu.action.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.service.ConfigurationService;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.Fixture;

class JSUSettingsActionTest {

    private Fixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void switchesAnalyticsOffAndOn() throws Exception {
        ConfigurationService configuration = fixture.host.getBean(ConfigurationService.class);

        Actions.Result form = Actions.run("JSUSettings", "default", Map.of());
        assertEquals("input", form.getName());
        // Analytics starts enabled, so the checkbox is rendered checked; in this fixture the page
        // also shows the missing-licence notice.
        assertTrue(form.getView().contains("name=\"analyticsEnabled\" value=\"true\" checked"), form.getView());
        assertTrue(form.getView().contains("Missing License"), form.getView());

        // An unchecked checkbox sends no field at all, so an empty form saves analytics as false
        // and returns the form again.
        assertEquals("input", Actions.run("JSUSettings", null, Actions.form()).getName());
        assertFalse(configuration.getAnalyticsEnabledSetting());
        assertFalse(Actions.run("JSUSettings", "default", Map.of()).getView().contains("checked"));

        // Posting the field with true turns the setting back on.
        Actions.run("JSUSettings", null, Actions.form("analyticsEnabled", "true"));
        assertTrue(configuration.getAnalyticsEnabledSetting());
    }
}
