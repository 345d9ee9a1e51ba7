/*
 * Drives the project-variables action through its display and save commands for project 10000 and
 * checks what the service then returns. Each save posts numbered key and value fields, and the
 * service reads back the stored map. The project description also holds variables, and the test
 * checks how they mix with stored ones. A second save shows that each save replaces the whole map,
 * and a final reload shows that the saved pair fills the form's first row.
 */
package ch.lorlenix.jira.jsu.action.projectnamevaluepairs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.Fixture;

class JSUProjectNameValuePairsActionSupportTest {

    private Fixture fixture;
    private ProjectNameValuePairsService service;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        service = fixture.host.getBean(ProjectNameValuePairsService.class);
        // The description carries fallback variables; getValue uses them only when no stored
        // variable has that name, as the env and team assertions below show.
        fixture.project.setDescription("Variables {env=prod; team=blue}");
        Actions.startWebSudo();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void savesTheProjectVariablesAndReadsThemBack() throws Exception {
        Actions.Result form = Actions.run("ProjectNameValuePairs", "default", Map.of("pid", new String[] {"10000"}));
        assertEquals("input", form.getName());
        assertTrue(form.getView().contains("Project variables of Test project"), form.getView());
        // With nothing stored, the form shows one blank row, numbered 1.
        assertTrue(form.getView().contains("name=\"pnvp_key-1\" value=\"\""), form.getView());

        // Rows pair pnvp_key-N with pnvp_value-N. Row 2 has an empty key, so its value is dropped,
        // and only env and owner are stored.
        Actions.Result saved = Actions.run("ProjectNameValuePairs", "save", Actions.form("pid", "10000",
                "pnvp_key-1", "env", "pnvp_value-1", "test",
                "pnvp_key-2", "", "pnvp_value-2", "dropped",
                "pnvp_key-3", "owner", "pnvp_value-3", "alice"));
        assertEquals("/jira/secure/project/ViewProject.jspa?pid=10000", saved.getRedirect());
        assertEquals(Map.of("env", "test", "owner", "alice"), service.get(10000L));
        // env is stored as test, which beats prod from the description; team has no stored entry,
        // so blue comes from the description.
        assertEquals("test", service.getValue(10000L, "env"), "a stored variable wins over the description");
        assertEquals("blue", service.getValue(10000L, "team"));

        // This save lists only owner, so env is gone afterwards: the stored map is replaced, not
        // merged.
        Actions.run("ProjectNameValuePairs", "save", Actions.form("pid", "10000", "pnvp_key-1", "owner", "pnvp_value-1", "bob"));
        assertEquals(Map.of("owner", "bob"), service.get(10000L));
        assertTrue(Actions.run("ProjectNameValuePairs", "default", Map.of("pid", new String[] {"10000"})).getView()
                .contains("name=\"pnvp_key-1\" value=\"owner\"></td><td><input type=\"text\" name=\"pnvp_value-1\" value=\"bob\""));
    }
}
