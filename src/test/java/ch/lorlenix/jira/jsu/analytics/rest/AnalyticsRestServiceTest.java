/*
 * Posts JSON bodies to the analytics REST resource and reads the log lines that the console
 * destination writes. Each request type maps to one analytics event, and its payload fields map to
 * fields of the event info. The tests also cover the stored analytics setting, an unknown type,
 * and two system-property switches that are set before a fixture is built.
 */
package ch.lorlenix.jira.jsu.analytics.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.analytics.rest.request.AnalyticsEventRequestBody;
import ch.lorlenix.jira.jsu.service.ConfigurationService;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;

class AnalyticsRestServiceTest {

    /**
     * Turns the test's JSON text into the request body type that the resource takes.
     */
    private static final ObjectMapper JACKSON = new ObjectMapper();
    /**
     * Prefix of every line the console destination writes; the tests check for it to tell whether
     * an event was sent on.
     */
    private static final String CONSOLE = "Analytics Event '";

    private Fixture fixture;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** POSTs the JSON body to analytics/cpa as the host does; gives what the loggers wrote. */
    private String post(String json) throws Throwable {
        // Looks up the resource by the module key the host registered it under.
        AnalyticsRestService resource = (AnalyticsRestService) fixture.host.getModule("jsu-rest/analytics");
        // The bodies are written with single quotes and turned into double quotes before parsing,
        // so no payload value here may hold an apostrophe.
        AnalyticsEventRequestBody body = JACKSON.readValue(json.replace('\'', '"'), AnalyticsEventRequestBody.class);
        Response[] response = new Response[1];
        String log = Fixture.logOf(() -> response[0] = resource.postAnalyticsEvent(body));
        // Every post, including a dropped event or an unknown type, is expected to answer 204 No
        // Content.
        assertEquals(204, response[0].getStatus());
        return log;
    }

    @Test
    void eachEventTypeReachesTheConsoleDestination() throws Throwable {
        // Type view becomes an administration event: pageTitle fills adminPage and the type fills
        // userAction.
        String view = post("{'type':'view','timestamp':1500,'payload':{'pageTitle':'Settings'}}");
        assertTrue(view.contains(CONSOLE + "administration' with eventInfo: AnalyticsEventInfo{adminPage='Settings', userAction='view'"), view);
        assertTrue(view.contains("userId='" + fixture.admin.getId() + "'"), view);
        // A timestamp of 1500 ms after the epoch is printed as the ISO instant 00:00:01.500Z on
        // 1970-01-01.
        assertTrue(view.contains("timestamp='1970-01-01T00:00:01.500Z'"), view);

        String click = post("{'type':'click','timestamp':1500,'payload':{'pageTitle':'Settings','linkUrl':'/docs'}}");
        assertTrue(click.contains(CONSOLE + "administration' with eventInfo: AnalyticsEventInfo{adminPage='Settings', userAction='click'"), click);
        assertTrue(click.contains("clickedLink='/docs'"), click);

        // Type workflow becomes a configuration event: adminPage stays null, and component,
        // componentKey, name and action fill the workflow fields.
        String workflow = post("{'type':'workflow','timestamp':1500,'payload':{'component':'Validator','componentKey':'regexpField-validator','name':'Regular Expression Check (JSU)','action':'create'}}");
        assertTrue(workflow.contains(CONSOLE + "workflowExtensionConfiguration' with eventInfo: AnalyticsEventInfo{adminPage='null', userAction='create', errorCategory='null', "
                + "workflowComponent='Validator', workflowComponentKey='regexpField-validator', workflowComponentName='Regular Expression Check (JSU)'"), workflow);

        // Type workflow-error becomes an execution-error event, and the payload's error value
        // fills errorCategory.
        String error = post("{'type':'workflow-error','timestamp':1500,'payload':{'component':'Post function','componentKey':'linkedtransition-function','name':'Linked Transition (JSU)','action':'update','error':'invalid'}}");
        assertTrue(error.contains(CONSOLE + "workflowExtensionExecutionError' with eventInfo: AnalyticsEventInfo{adminPage='null', userAction='update', errorCategory='invalid', "
                + "workflowComponent='Post function'"), error);
    }

    @Test
    void theAnalyticsSettingTurnsEventsOff() throws Throwable {
        // With the stored setting off, the post still answers 204 but nothing reaches the console.
        fixture.host.getBean(ConfigurationService.class).saveAnalyticsEnabledSetting(false);

        String log = post("{'type':'view','timestamp':1500,'payload':{'pageTitle':'Settings'}}");

        assertFalse(log.contains(CONSOLE), log);
    }

    @Test
    void anUnknownTypeIsOnlyLogged() throws Throwable {
        // An unknown type is only written to the log, and no event is sent.
        String log = post("{'type':'hover','timestamp':1500,'payload':{'pageTitle':'Settings'}}");

        assertTrue(log.contains("unknown type hover"), log);
        assertFalse(log.contains(CONSOLE), log);
    }

    @Test
    void theSwitchesStopExecutionEventsOrAll() throws Throwable {
        // Neither body has a timestamp. The error body's component is Post function, which the
        // execution switch below stops.
        String error = "{'type':'workflow-error','payload':{'component':'Post function','action':'update','error':'invalid'}}";
        String configuration = "{'type':'workflow','payload':{'component':'Post function','action':'update'}}";
        // The fixture is stopped and built again after each system property is set, so the new
        // host starts with that switch in place.
        fixture.stop();
        System.setProperty("jsu.analytics.postfunction.execution.disabled", "true");
        try {
            fixture = new Fixture();
            // The post-function execution switch stops the workflow-error event but still lets the
            // configuration event for the same component through.
            assertFalse(post(error).contains(CONSOLE), "a post function execution event passed its switch");
            assertTrue(post(configuration).contains(CONSOLE + "workflowExtensionConfiguration'"), "the switch stopped a configuration event");
        } finally {
            // Each property is cleared in finally so it cannot leak into later tests; the last
            // fixture is left for the after-each hook to stop.
            System.clearProperty("jsu.analytics.postfunction.execution.disabled");
        }
        fixture.stop();
        System.setProperty("jsu.analytics.disabled", "true");
        try {
            fixture = new Fixture();
            // The global switch stops configuration events as well.
            assertFalse(post(configuration).contains(CONSOLE), "an event passed jsu.analytics.disabled");
        } finally {
            System.clearProperty("jsu.analytics.disabled");
        }
    }
}
