/*
 * Tests a post function that copies or moves attachments from the issue in transition to its
 * sub-tasks. Each test starts with one issue and two sub-tasks, and run saves args with PARENT
 * scope for every call. Two kinds of attachment are used: ones already stored through the
 * attachment manager, and uploads pending in the transition, listed by id under the "attachment"
 * key of the issue's modified fields. The contents helper reads back each issue's attachments as
 * "name=text" pairs joined by ", ", so one string compare checks both names and bytes.
 */
package ch.lorlenix.jira.jsu.workflow.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.AttachmentStore;
import com.atlassian.jira.issue.attachment.CreateAttachmentParamsBean;
import com.atlassian.jira.issue.attachment.TemporaryAttachmentId;
import com.atlassian.jira.issue.attachment.TemporaryWebAttachment;
import com.atlassian.jira.issue.attachment.store.LocalTemporaryFileStore;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.action.issue.TemporaryWebAttachmentsMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Fixture;
import standin.Host;
import standin.WorkflowEditor;

class CopyMoveAttachmentsPostFunctionTest {

    private static final String KEY = "copymoveattachments-function";

    private Fixture fixture;
    private MutableIssue issue;
    private MutableIssue first;
    private MutableIssue second;

    @BeforeEach
    void start() throws Exception {
        fixture = new Fixture();
        fixture.workflow("");
        Host.get(PermissionManager.class).grant(ProjectPermissions.BROWSE_PROJECTS, fixture.project, fixture.admin);
        issue = fixture.issue("Printer jams");
        first = fixture.subTask(issue, "First step");
        second = fixture.subTask(issue, "Second step");
    }

    @AfterEach
    void stop() {
        fixture.stop();
    }

    /** Runs the function from the issue to its sub-tasks. */
    private void run(String existing, String transition, String operation) throws Exception {
        fixture.executeFunction(KEY, issue, WorkflowEditor.save(KEY, Map.of("scopeType", "PARENT",
                "source-scopeTarget", "ISSUE_IN_TRANSITION", "destination-scopeTarget", "SUB_TASK",
                "existingAttachmentEnablingCustomFieldId", existing, "attachmentEnablingCustomFieldId", transition,
                "transitionAttachmentsOperation", operation)), Map.of());
    }

    private static String contents(MutableIssue issue) {
        // Each attachment's file comes from the attachment store and is read as UTF-8. The pairs
        // follow the order of the manager's list.
        return Host.get(AttachmentManager.class).getAttachments(issue).stream()
                .map(attachment -> attachment.getFilename() + "=" + read(Host.get(AttachmentStore.class).getAttachmentFile(issue, attachment)))
                .collect(Collectors.joining(", "));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // The checked exception is rethrown unchecked so read can be used inside the stream's
            // lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void copiesTheExistingAttachmentsToTwoIssuesOnce() throws Exception {
        File report = File.createTempFile("report", ".txt");
        report.deleteOnExit();
        Files.write(report.toPath(), "2 pages".getBytes(StandardCharsets.UTF_8));
        // The file is attached to the parent issue only, and its sub-tasks start with none.
        Host.get(AttachmentManager.class).createAttachment(new CreateAttachmentParamsBean(report, "report.txt", "text/plain",
                fixture.admin, issue, false, false, Collections.emptyMap(), null, false));

        run("", "NEVER", "copy");
        // A second identical run must not add a second copy: each sub-task's expected string holds
        // exactly one entry.
        run("", "NEVER", "copy");

        assertEquals("report.txt=2 pages", contents(first));
        assertEquals("report.txt=2 pages", contents(second));
        // Copying leaves the source issue with its own attachment.
        assertEquals("report.txt=2 pages", contents(issue));
    }

    @Test
    void copiesOrMovesTheAttachmentsAddedInTheTransition() throws Exception {
        TemporaryAttachmentId upload = Host.get(LocalTemporaryFileStore.class)
                .createTemporaryFile(new ByteArrayInputStream("jam at tray 2".getBytes(StandardCharsets.UTF_8)), 13);
        Host.get(TemporaryWebAttachmentsMonitor.class).add(new TemporaryWebAttachment(upload, "log.txt", "text/plain"));
        // Marks the upload as added by this transition: its string id is the new value of the
        // "attachment" field, with a null old value.
        issue.getModifiedFields().put("attachment", new ModifiedValue<>(null, List.of(upload.toStringId())));

        run("NEVER", "", "copy");
        assertEquals("log.txt=jam at tray 2", contents(first));
        assertTrue(issue.getModifiedFields().containsKey("attachment"), "a copy leaves the upload to the issue in transition");

        // The same upload is then moved, and this time it must leave the issue in transition's
        // modified fields.
        run("NEVER", "", "move");
        assertEquals("log.txt=jam at tray 2", contents(second));
        assertFalse(issue.getModifiedFields().containsKey("attachment"), "a move takes the upload from the issue in transition");
    }
}
