package ch.lorlenix.jira.jsu.integration.jcma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.service.ConfigurationService;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.jira.JiraAppCloudMigrationListenerV1;
import standin.MigrationAssistant;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.Fixture;

class JsuCloudMigrationListenerTest {

    private Fixture fixture;
    private MigrationAssistant assistant;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        assistant = new MigrationAssistant();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void theAssistantFindsTheListenerUnderThePluginKeyWithItsScopes() {
        JiraAppCloudMigrationListenerV1 listener = assistant.getListener();

        assertEquals(ConfigurationService.JSU_PLUGIN_KEY, listener.getServerAppKey());
        assertEquals(ConfigurationService.JSU_PLUGIN_KEY, listener.getCloudAppKey());
        // The listener must request every `AccessScope` value, not a subset.
        assertEquals(EnumSet.allOf(AccessScope.class), listener.getDataAccessScopes());
    }

    @Test
    void eachWorkflowRuleMappingNamesTheModuleOfItsServerClass() {
        // Maps each workflow rule mapping from a server class to a module key; that module must
        // declare the same class.
        Map<String, String> moduleClasses = moduleClassesByKey();

        assistant.getListener().getSupportedWorkflowRuleMappings().forEach((serverClass, ruleKey) ->
                assertEquals(serverClass, moduleClasses.get(ruleKey), "module " + ruleKey));
    }

    @Test
    void startingTheMigrationPostsTheMigrationEvent() throws Throwable {
        // `logOf` runs the call and returns the log output it produced, so the event can be
        // checked as text.
        String log = Fixture.logOf(() -> assistant.startMigration("transfer-1",
                new MigrationDetailsV1("migration-1", "Plan A", "client-1", "https://example.atlassian.net")));

        // The whole log is the failure message, so a failed match shows what was actually written.
        assertTrue(log.contains("Analytics Event 'migration'") && log.contains("userAction='trigger migration'")
                && log.contains("migrationToolName='JCMA'"), log);
    }

    /** The condition, validator or function class of each workflow module of the descriptor. */
    private Map<String, String> moduleClassesByKey() {
        Map<String, String> classes = new HashMap<>();
        // Only the direct children of the descriptor root are scanned, so each module is one
        // top-level element.
        NodeList modules = fixture.host.getDescriptor().getDocumentElement().getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            Node module = modules.item(i);
            if (module instanceof Element) {
                // A module declares at most one of these tags in practice; if several matched, the
                // tag checked last would overwrite the entry for that key.
                for (String element : new String[] {"condition-class", "validator-class", "function-class"}) {
                    // `getElementsByTagName` searches all descendants of the module, not just its
                    // direct children.
                    NodeList moduleClass = ((Element) module).getElementsByTagName(element);
                    if (moduleClass.getLength() > 0) {
                        // The class text is trimmed because the element may contain whitespace
                        // around the name.
                        classes.put(((Element) module).getAttribute("key"), moduleClass.item(0).getTextContent().trim());
                    }
                }
            }
        }
        return classes;
    }
}
