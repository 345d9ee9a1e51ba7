/*
 * Checks the REST service that lists the fields required by FieldsRequired validators, either on a
 * transition of an existing issue or on the create action for a project and issue type. The
 * validators are written into the workflow as XML, and the admin gets browse, transition and
 * create permissions in setup. The tests check the union of required fields and the 400 and 403
 * answers for unknown ids and missing permissions.
 */
package ch.lorlenix.jira.jsu.rest.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEngine;

class FieldsRequiredRestServiceTest {

    /**
     * Two FieldsRequired validators overlap on duedate, and the regexp validator also names a
     * field; the expected answer takes the fields of the FieldsRequired validators only, with
     * duedate once.
     */
    private static final String VALIDATORS = "<validators>"
            + validator("com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator", "description@@duedate")
            + validator("com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator", "duedate@@environment")
            + validator("com.googlecode.valbezo.workflow.validator.RegexpFieldValidator", "summary")
            + "</validators>";

    private Fixture fixture;
    private FieldsRequiredRestService service;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // The service is taken from the host as the plugin module registered under this key, not
        // constructed directly.
        service = (FieldsRequiredRestService) fixture.host.getModule("jsu-rest/workflow/fieldsrequired");
        grant(fixture.admin, ProjectPermissions.BROWSE_PROJECTS, ProjectPermissions.TRANSITION_ISSUES, ProjectPermissions.CREATE_ISSUES);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void givesTheFieldsRequiredOnATransition() throws Exception {
        fixture.workflow(VALIDATORS);
        MutableIssue issue = fixture.issue("Fix the build");

        // Transition 11 is the "Start" transition of the base workflow, where `VALIDATORS` are
        // placed.
        Response response = service.getRequiredFieldsForTransition(issue.getId(), 11);

        assertEquals(200, response.getStatus());
        // `Set.of` on the returned array throws on duplicate elements, so this also proves duedate
        // is listed once and summary not at all.
        assertEquals(Set.of("description", "duedate", "environment"), Set.of((String[]) response.getEntity()));
    }

    @Test
    void refusesUnknownTransitionsAndUsersWithoutPermission() throws Exception {
        fixture.workflow(VALIDATORS);
        MutableIssue issue = fixture.issue("Fix the build");

        // An unknown issue, transition id 0 and an unknown transition 99 are each answered with
        // 400.
        assertEquals(400, service.getRequiredFieldsForTransition(99999L, 11).getStatus());
        assertEquals(400, service.getRequiredFieldsForTransition(issue.getId(), 0).getStatus());
        assertEquals(400, service.getRequiredFieldsForTransition(issue.getId(), 99).getStatus());
        fixture.login(fixture.bob);
        // Without browse permission bob cannot see the issue, and that gives 400 rather than 403.
        assertEquals(400, service.getRequiredFieldsForTransition(issue.getId(), 11).getStatus(), "an issue bob cannot see");
        grant(fixture.bob, ProjectPermissions.BROWSE_PROJECTS);
        // Once bob can browse, the missing transition permission gives 403.
        assertEquals(403, service.getRequiredFieldsForTransition(issue.getId(), 11).getStatus());
    }

    @Test
    void givesTheFieldsRequiredOnCreate() throws Exception {
        // A whole workflow is installed whose initial "Create" action (id 1) carries the
        // validators and leads to the Open step.
        WorkflowEngine.addWorkflow("jira", "<workflow><initial-actions><action id=\"1\" name=\"Create\">" + VALIDATORS
                + "<results><unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps><step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta></step></steps></workflow>");

        // Issue type 1 of the fixture project uses this workflow, so the create action's
        // validators apply.
        Response response = service.getRequiredFieldsForCreate(fixture.project.getId(), 1);

        assertEquals(200, response.getStatus());
        assertEquals(Set.of("description", "duedate", "environment"), Set.of((String[]) response.getEntity()));
    }

    @Test
    void refusesUnknownProjectsAndIssueTypesAndUsersWithoutPermission() throws Exception {
        fixture.workflow("");

        // An unknown project and issue type id 0 give 400; for bob without browse the project is
        // treated as not found, and with browse but no create permission the answer is 403.
        assertEquals(400, service.getRequiredFieldsForCreate(99999L, 1).getStatus());
        assertEquals(400, service.getRequiredFieldsForCreate(fixture.project.getId(), 0).getStatus());
        fixture.login(fixture.bob);
        assertEquals(400, service.getRequiredFieldsForCreate(fixture.project.getId(), 1).getStatus());
        grant(fixture.bob, ProjectPermissions.BROWSE_PROJECTS);
        assertEquals(403, service.getRequiredFieldsForCreate(fixture.project.getId(), 1).getStatus());
    }

    /**
     * Grants each permission on the fixture project to the user, one call per permission.
     */
    private void grant(ApplicationUser user, ProjectPermissionKey... permissions) {
        for (ProjectPermissionKey permission : permissions) {
            Host.get(PermissionManager.class).grant(permission, fixture.project, user);
        }
    }

    /**
     * Builds a class-type validator with a `hidFieldsList` argument, in which field ids are joined
     * by "@@" as in `VALIDATORS`.
     */
    private static String validator(String className, String fieldIds) {
        return "<validator type=\"class\"><arg name=\"class.name\">" + className + "</arg><arg name=\"hidFieldsList\">" + fieldIds + "</arg></validator>";
    }
}
