/*
 * Tests the service-desk facade taken from the host against service desks, portals, request types
 * and customer organizations that setup registers in the host's services. Setup binds one service
 * desk to the fixture project and adds a portal keyed "help", two request types each tied to an
 * issue type, and three organizations. Each test then queries the facade with an issue of that
 * project. The tests cover lookups that succeed, lookups that must come back null or empty, and
 * lookups of entries that lie far down long lists.
 */
package ch.lorlenix.jira.jsu.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.lorlenix.jira.jsu.service.JsdService;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.internal.customfields.origin.VpOrigin;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;

class JsdServiceLoaderImplTest {

    /**
     * Desk id shared by every request type and organization registered here, so all lookups made
     * through the fixture project reach this one desk.
     */
    private static final int SERVICE_DESK_ID = 7;

    private Fixture fixture;
    private JsdService jsd;
    private MutableIssue issue;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        // The desk is bound to the fixture project's id, and the facade finds it through the
        // issue's project; the second test moves the issue to another project to show nothing is
        // found then.
        Host.get(ServiceDeskManager.class).addServiceDesk(new ServiceDesk(SERVICE_DESK_ID, fixture.project.getId(), fixture.project.getName()));
        Host.get(PortalService.class).addPortal(new Portal("help", fixture.project.getId()));
        // "printer" is tied to the task issue type and "laptop" to the sub-task type; the second
        // test shows that only the first applies to the test issue.
        Host.get(RequestTypeService.class).addRequestType(new RequestType(SERVICE_DESK_ID, "printer", "Fix a printer", Long.parseLong(fixture.task.getId())));
        Host.get(RequestTypeService.class).addRequestType(new RequestType(SERVICE_DESK_ID, "laptop", "Order a laptop", Long.parseLong(fixture.subTask.getId())));
        for (String name : new String[] {"Alpha", "Beta", "Gamma"}) {
            Host.get(OrganizationService.class).addOrganization(SERVICE_DESK_ID, new CustomerOrganization(name));
        }
        issue = fixture.issue("Printer broken");
        // The facade is fetched after all registrations, so it answers from the data added above.
        jsd = fixture.host.getBean(JsdService.class);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /**
     * Maps the returned organizations to their names in the order returned; the names string is
     * passed on unchanged, so any splitting and trimming is done by the facade.
     */
    private List<String> organizations(String names) {
        return ((List<?>) jsd.getCustomerOrganizations(fixture.admin, issue, names)).stream()
                .map(organization -> ((CustomerOrganization) organization).getName()).collect(Collectors.toList());
    }

    @Test
    void answersThroughTheServiceDeskServicesOfTheHost() {
        // The value is the portal key, a slash, then the request type key: "help" + "/" +
        // "printer".
        assertEquals("help/printer", jsd.getCustomerRequestTypeValue(fixture.admin, issue, "Fix a printer"));
        assertEquals("Fix a printer", jsd.getRequestTypeName(fixture.admin, issue, new VpOrigin("help", "printer")));
        // "Alpha, Gamma " yields exactly two names, so entries are split on commas and trimmed,
        // and "Beta", which is not named, is left out.
        assertEquals(List.of("Alpha", "Gamma"), organizations("Alpha, Gamma "));

        // The second user argument, not the first, becomes the author; the last argument false
        // gives an internal comment and true a public one, as checked on isInternal below.
        jsd.createServiceDeskComment(fixture.admin, fixture.alice, "Checked the toner", issue, false);
        jsd.createServiceDeskComment(fixture.admin, fixture.alice, "We are on it", issue, true);

        // The comments are read back in creation order, so index 0 is the internal one.
        List<Comment> comments = Host.get(CommentManager.class).getComments(issue);
        assertEquals(2, comments.size());
        assertEquals("Checked the toner", comments.get(0).getBody());
        assertTrue(comments.get(0).isInternal(), "the internal comment is public");
        assertEquals(fixture.alice, comments.get(1).getAuthorApplicationUser());
        assertFalse(comments.get(1).isInternal(), "the public comment is internal");
    }

    @Test
    void findsNothingOutsideTheRequestTypesIssueTypeItsPortalOrAServiceDesk() {
        // "Order a laptop" is tied to the sub-task issue type, so this issue gets no value for it.
        assertNull(jsd.getCustomerRequestTypeValue(fixture.admin, issue, "Order a laptop"));
        // The request type key exists but the portal key is unknown, so no name is found.
        assertNull(jsd.getRequestTypeName(fixture.admin, issue, new VpOrigin("other-portal", "printer")));

        // Project 10001 has no service desk, so once the issue is moved there a known request type
        // yields null and the organizations come back as an empty list rather than null.
        Project other = new Project(10001L, "OTHER", "Other project");
        Host.get(ProjectManager.class).addProject(other);
        issue.setProjectId(other.getId());
        assertNull(jsd.getCustomerRequestTypeValue(fixture.admin, issue, "Fix a printer"));
        assertEquals(List.of(), organizations("Alpha"));
    }

    @Test
    void readsEveryPageOfTheServiceDesk() {
        // Adds 60 organizations and 60 request types, 63 and 62 in all; the asserts pick entries
        // near the end, so they pass only if the facade reads past the first page of results.
        for (int i = 1; i <= 60; i++) {
            Host.get(OrganizationService.class).addOrganization(SERVICE_DESK_ID, new CustomerOrganization("Team " + i));
            Host.get(RequestTypeService.class).addRequestType(new RequestType(SERVICE_DESK_ID, "type-" + i, "Type " + i, Long.parseLong(fixture.task.getId())));
        }

        assertEquals(List.of("Team 55"), organizations("Team 55"));
        assertEquals("help/type-58", jsd.getCustomerRequestTypeValue(fixture.admin, issue, "Type 58"));
    }
}
