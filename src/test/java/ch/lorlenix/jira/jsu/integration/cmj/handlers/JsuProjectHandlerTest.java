/*
 * Checks how the project handler carries a project's variables through export, import and delete.
 * Before each test the fixture project is given team=alpha and board=7. One test imports a
 * snapshot into a second project. The other imports into the same project after its variables
 * change. Merge adds only missing names, restore replaces the whole map, and delete leaves an
 * empty map.
 */
package ch.lorlenix.jira.jsu.integration.cmj.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.ImportMode;
import com.botronsoft.cmj.spi.configuration.ReferenceLookup;
import standin.ConfigurationManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class JsuProjectHandlerTest {

    private Fixture fixture;
    private ConfigurationManager cmj;
    private ProjectNameValuePairsService variables;
    private ExportContext export;
    private Map<String, String> exported;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        cmj = new ConfigurationManager(fixture.host);
        variables = fixture.host.getBean(ProjectNameValuePairsService.class);
        export = new ExportContext();
        // These two variables are stored and also kept as the expected result of a restore.
        exported = new HashMap<>();
        exported.put("team", "alpha");
        exported.put("board", "7");
        variables.save(fixture.project.getId(), exported);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void exportThenImportCarriesTheVariablesToAnotherProject() throws Exception {
        // A second project, registered with the project manager, so the import has a target other
        // than the source.
        Project other = new Project(10001L, "OTHER", "Other project");
        Host.get(ProjectManager.class).addProject(other);

        cmj.importProject(cmj.exportProject(fixture.project, export), other, context(ImportMode.RESTORE));

        assertEquals(exported, variables.get(other.getId()));
    }

    @Test
    void mergeAddsOnlyMissingVariablesRestoreReplacesThemAndDeleteEmptiesThem() throws Exception {
        // The snapshot holds team=alpha and board=7; the stored map is then swapped for team=beta
        // and owner.
        Map<String, String> snapshot = cmj.exportProject(fixture.project, export);
        Map<String, String> current = new HashMap<>();
        current.put("team", "beta");
        current.put("owner", "bob");
        variables.save(fixture.project.getId(), current);

        // Merge keeps team=beta and owner and adds only board=7, the one name missing.
        cmj.importProject(snapshot, fixture.project, context(ImportMode.MERGE));
        current.put("board", "7");
        assertEquals(current, variables.get(fixture.project.getId()));

        // Restore replaces the whole map, so owner is dropped and team goes back to alpha.
        cmj.importProject(snapshot, fixture.project, context(ImportMode.RESTORE));
        assertEquals(exported, variables.get(fixture.project.getId()));

        cmj.deleteProject(fixture.project);
        // After delete the service returns an empty map, not null.
        assertEquals(new HashMap<>(), variables.get(fixture.project.getId()));
    }

    /**
     * The lookup is built from the export context's reference collector, so references recorded
     * during export resolve on import.
     */
    private ImportContext context(ImportMode mode) {
        return new ImportContext(mode, new ReferenceLookup(export.getReferenceCollector()));
    }
}
