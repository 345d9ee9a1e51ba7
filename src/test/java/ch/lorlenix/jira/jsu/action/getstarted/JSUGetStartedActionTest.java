/*
 * Runs the get-started action with no parameters and checks that it answers with the input result.
 * The rendered view must carry the page heading and a link to the settings page's default command.
 */
package ch.lorlenix.jira.jsu.action.getstarted;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Actions;
import standin.Fixture;

class JSUGetStartedActionTest {

    private Fixture fixture;

    @BeforeEach
    void start() throws Exception {
        // A new fixture is built for each test, and the after-each hook stops it, so no state
        // carries from one test to the next.
        fixture = new Fixture();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void showsTheGetStartedPage() throws Exception {
        Actions.Result page = Actions.run("JSUGetStarted", "default", Map.of());

        assertEquals("input", page.getName());
        assertTrue(page.getView().contains("Get started with JSU"), page.getView());
        assertTrue(page.getView().contains("/jira/secure/JSUSettings!default.jspa"), page.getView());
    }
}
