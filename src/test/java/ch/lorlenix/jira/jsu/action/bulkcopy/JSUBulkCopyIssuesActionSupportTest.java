/*
 * Tests the bulk copy action, which copies the issues of a saved filter into a target project. The
 * form view, the copy of summaries, comments, attachments and the source key, the group and
 * permission condition, the missing-filter message and the limit on copies running at once are
 * each checked. Each test shares the setup of a fixture, the target project and filter 1, then
 * drives the action through Actions.open and Actions.run. The copy itself runs on its own thread:
 * the redirect carries a procId, which the tests use to wait on the ProcessorManager entry before
 * checking the copies.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Actions;
import standin.Fixture;
import standin.Host;

class JSUBulkCopyIssuesActionSupportTest {

    private Fixture fixture;
    /**
     * Id 10001 is the targetProjectId sent in every form, and copies() picks the copied issues by
     * it.
     */
    private final Project target = new Project(10001L, "COPY", "Copy project");

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        fixture.workflow("");
        Host.get(ProjectManager.class).addProject(target);
        // The copy needs an administrator of the target;
        // onlyMembersOfTheBulkCopyGroupWhoAdministerTheTargetCopy shows bob refused without this
        // permission.
        Host.get(PermissionManager.class).grant(ProjectPermissions.ADMINISTER_PROJECTS, target, fixture.admin);
        // Saved as filter 1, the searchRequestId each form sends; it selects the TEST issues made
        // by the fixture.
        SearchRequest filter = new SearchRequest(Host.get(JqlQueryParser.class).parseQuery("project = TEST"));
        filter.setName("Test issues");
        Host.get(SearchRequestService.class).addFilter(1L, filter);
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    @Test
    void copiesTheIssuesOfAFilterIntoTheTargetProject(@TempDir File folder) throws Exception {
        MutableIssue first = fixture.issue("first");
        fixture.issue("second");
        // Only the first issue gets a comment and an attachment, so the second copy must come out
        // without a comment.
        Host.get(CommentManager.class).create(first, fixture.alice, "a comment", false);
        File notes = new File(folder, "notes.txt");
        Files.writeString(notes.toPath(), "notes");
        Host.get(AttachmentManager.class).createAttachment(new CreateAttachmentParamsBean(notes, "notes.txt", "text/plain",
                fixture.admin, first, false, false, null, new Date(), false));

        // The default view lists filter 1 as an option and has copyAttachments checked before
        // anything is submitted.
        Actions.Result form = Actions.open("/secure/BulkCopyIssues!default.jspa?targetProjectId=10001");
        assertEquals("input", form.getName());
        assertTrue(form.getView().contains("<option value=\"1\">Test issues</option>"), form.getView());
        assertTrue(form.getView().contains("name=\"targetProjectId\" value=\"10001\""), form.getView());
        assertTrue(form.getView().contains("name=\"copyAttachments\" value=\"true\" checked"), form.getView());

        // originalKeyCopyFieldId names the field that receives the source key, so the first copy's
        // environment holds TEST-1.
        Actions.Result copied = Actions.run("BulkCopyIssues", null, Actions.form("searchRequestId", "1", "targetProjectId", "10001",
                "copyComments", "true", "copyAttachments", "true", "originalKeyCopyFieldId", "environment"));
        assertTrue(copied.getRedirect().startsWith("BulkCopyIssuesProgress.jspa?targetProjectId=10001&searchRequestId=1&procId="),
                copied.getRedirect());
        awaitFinished(procId(copied.getRedirect()));

        List<MutableIssue> copies = copies();
        assertEquals(List.of("first", "second"), copies.stream().map(MutableIssue::getSummary).collect(Collectors.toList()));
        // Keys are given in source order in the empty target: first becomes COPY-1, second COPY-2.
        assertEquals(List.of("COPY-1", "COPY-2"), copies.stream().map(MutableIssue::getKey).collect(Collectors.toList()));
        assertEquals("TEST-1", copies.get(0).getEnvironment());
        assertEquals("a comment", Host.get(CommentManager.class).getComments(copies.get(0)).get(0).getBody());
        // The copied comment keeps alice as author, though the copy runs for another user.
        assertEquals(fixture.alice, Host.get(CommentManager.class).getComments(copies.get(0)).get(0).getAuthorApplicationUser());
        assertEquals("notes.txt", Host.get(AttachmentManager.class).getAttachments(copies.get(0)).get(0).getFilename());
        assertTrue(Host.get(CommentManager.class).getComments(copies.get(1)).isEmpty());

        Actions.Result progress = Actions.open(copied.getRedirect());
        assertEquals("success", progress.getName());
        assertTrue(progress.getView().contains("Issues copied: 2 of 2 (100%)"), progress.getView());
        assertTrue(progress.getView().contains("Finished."), progress.getView());
        // Once a finished copy has been shown as success, the same progress page answers "none".
        assertEquals("none", Actions.open(copied.getRedirect()).getName(), "the page of a finished copy is shown once");
    }

    @Test
    void onlyMembersOfTheBulkCopyGroupWhoAdministerTheTargetCopy() throws Exception {
        fixture.issue("first");
        AbstractWebCondition condition = (AbstractWebCondition) fixture.host.getModule("jsu-bulkcopy-link/condition");
        // While no one is in the bulk copy group, the link shows for any user.
        assertTrue(condition.shouldDisplay(fixture.alice, new JiraHelper()), "without the group everyone may copy");

        Host.get(CrowdService.class).addUserToGroup(new User("bob"), new Group(UserHasBulkCopyGroupCondition.BULK_COPY_GROUP_NAME));
        assertTrue(condition.shouldDisplay(fixture.bob, new JiraHelper()));
        assertFalse(condition.shouldDisplay(fixture.alice, new JiraHelper()));
        // A null user, as for an anonymous visitor, never sees the link once the group has
        // members.
        assertFalse(condition.shouldDisplay(null, new JiraHelper()));

        Map<String, String[]> copy = Actions.form("searchRequestId", "1", "targetProjectId", "10001");
        // A redirect to /jira means the copy was refused; the admin fails the group check, bob the
        // permission check.
        assertEquals("/jira", Actions.run("BulkCopyIssues", null, copy).getRedirect(), "the project admin is not in the group");
        fixture.login(fixture.bob);
        assertEquals("/jira", Actions.run("BulkCopyIssues", null, copy).getRedirect(), "bob does not administer the target");
        assertTrue(copies().isEmpty());
    }

    @Test
    void asksForAFilter() throws Exception {
        Actions.Result answer = Actions.run("BulkCopyIssues", null, Actions.form("searchRequestId", "", "targetProjectId", "10001"));

        assertEquals("input", answer.getName());
        assertTrue(answer.getView().contains("You must choose a filter"), answer.getView());
    }

    @Test
    void refusesTooManyCopiesAtOnce() throws Exception {
        fixture.issue("first");
        Map<String, String[]> copy = Actions.form("searchRequestId", "1", "targetProjectId", "10001");
        List<Integer> running = new ArrayList<>();
        try {
            Actions.Result answer = Actions.run("BulkCopyIssues", null, copy);
            // Starts copies until one is refused; the cap of 20 ends the loop if no limit applied.
            while (answer.getRedirect() != null && running.size() < 20) {
                running.add(procId(answer.getRedirect()));
                answer = Actions.run("BulkCopyIssues", null, copy);
            }
            assertEquals("error", answer.getName());
            assertTrue(answer.getView().contains("too many bulk copy operations running"), answer.getView());
            // Ten copies are accepted and the eleventh gets the error view.
            assertEquals(10, running.size(), "ten copies run at once");
            for (Integer procId : running) {
                awaitFinished(procId);
            }
            // Each accepted copy copies the single issue, so ten copies give ten issues in the
            // target.
            assertEquals(running.size(), copies().size(), "the refused copy copies nothing");
        } finally {
            // ProcessorManager is reached through getInstance, so its entries outlive this test;
            // removing them keeps them out of later tests.
            running.forEach(ProcessorManager.getInstance()::remove);
        }
    }

    private static Integer procId(String redirect) {
        // Takes the digits after procId=, sign included: "...&procId=-3" gives -3. A redirect
        // without procId leaves the string whole and the parse fails.
        return Integer.valueOf(redirect.replaceFirst(".*procId=(-?\\d+).*", "$1"));
    }

    /** The copy runs on a thread of its own, after the action has sent the redirect. */
    private static void awaitFinished(Integer procId) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart, about five seconds; on timeout it returns without
        // failing, and the checks that follow fail instead.
        for (int i = 0; i < 500 && ProcessorManager.getInstance().get(procId).getActualStatus() != Processor.Status.FINISHED; i++) {
            Thread.sleep(10);
        }
    }

    private List<MutableIssue> copies() {
        // Copies are told apart from sources only by their project id, in the order IssueManager
        // returns them.
        return Host.get(IssueManager.class).getIssueObjects().stream()
                .filter(issue -> target.getId().equals(issue.getProjectId())).collect(Collectors.toList());
    }
}
