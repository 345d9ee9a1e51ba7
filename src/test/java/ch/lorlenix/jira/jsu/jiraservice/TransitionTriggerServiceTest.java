/*
 * Checks the scheduled service that moves issues found by a JQL query to a target status, acting
 * as a configured user. `runService` creates the service as the host would, from its class name.
 * It fills a memory property set with the user, query and target status, then calls `init` before
 * `run`. The tests check which issues moved, that the previously logged-in user is restored, and
 * the settings form keys.
 */
package ch.lorlenix.jira.jsu.jiraservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.HashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class TransitionTriggerServiceTest {

    private Fixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // An empty rule string gives the fixture's base workflow, whose Open status has a
        // transition to In Progress but, judging by the second test, none to Done.
        fixture.workflow("");
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** The service as the host runs it: made from its class name, given its saved settings. */
    private void runService(String user, String jql, String targetStatus) throws Exception {
        TransitionTriggerService service = (TransitionTriggerService) fixture.host.createModuleObject(TransitionTriggerService.class.getName());
        MemoryPropertySet settings = new MemoryPropertySet();
        // The memory property set is initialised with empty maps before any `setString`, so it
        // starts with no settings.
        settings.init(new HashMap<>(), new HashMap<>());
        settings.setString("user", user);
        settings.setString("jql", jql);
        settings.setString("target-status", targetStatus);
        // `init` must come before `run`, since the service reads its user, query and target status
        // from these settings.
        service.init(settings);
        service.run();
    }

    private String statusOf(MutableIssue issue) {
        return Host.get(IssueManager.class).getIssueObject(issue.getId()).getStatus().getName();
    }

    @Test
    void movesTheIssuesTheQueryFindsToTheTargetStatus() throws Exception {
        MutableIssue found = fixture.issue("found");
        MutableIssue other = fixture.issue("other");
        // Logging in as bob before the run lets the test check that running as "alice" does not
        // leave alice logged in.
        fixture.login(fixture.bob);

        runService("alice", "summary ~ found", "In Progress");

        assertEquals("In Progress", statusOf(found));
        assertEquals("Open", statusOf(other));
        assertEquals(fixture.bob, Host.get(JiraAuthenticationContext.class).getLoggedInUser(), "the service did not give the user back");
    }

    @Test
    void leavesIssuesWithoutATransitionToTheTargetOrWithoutAUser() throws Exception {
        MutableIssue issue = fixture.issue("found");

        // No transition leads from Open to Done, so the issue stays Open.
        runService("alice", "summary ~ found", "Done");
        // "nobody" is not a known user, so the service moves nothing even though the transition
        // exists.
        runService("nobody", "summary ~ found", "In Progress");

        assertEquals("Open", statusOf(issue));
    }

    @Test
    void itsSettingsFormHasTheUserTheQueryAndTheTargetStatus() throws Exception {
        TransitionTriggerService service = (TransitionTriggerService) fixture.host.createModuleObject(TransitionTriggerService.class.getName());

        // The form keys must match the property names `runService` sets, in the same order.
        assertArrayEquals(new String[] {"user", "jql", "target-status"}, service.getObjectConfiguration().getFieldKeys());
    }
}
