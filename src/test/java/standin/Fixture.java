package standin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.HashMap;
import java.util.Map;

/**
 * Test data in the stand-in host: users, a project, issue types, the statuses Open / In Progress /
 * Done, and a workflow whose transitions carry the modules under test.
 */
public final class Fixture {

    public final HostStart host;
    public final ApplicationUser admin;
    public final ApplicationUser alice;
    public final ApplicationUser bob;
    public final Project project = new Project(10000L, "TEST", "Test project");
    public final IssueType task = new IssueType("1", "Task", 1L, false);
    public final IssueType subTask = new IssueType("2", "Sub-task", 2L, true);
    public final Status open = new Status("1", "Open", 1L);
    public final Status inProgress = new Status("3", "In Progress", 2L);
    public final Status done = new Status("10001", "Done", 3L);

    public Fixture() throws Exception {
        host = HostStart.start();
        admin = user(1L, "admin");
        alice = user(2L, "alice");
        bob = user(3L, "bob");
        for (com.atlassian.jira.issue.IssueConstant constant : new com.atlassian.jira.issue.IssueConstant[] {task, subTask, open, inProgress, done}) {
            Host.get(ConstantsManager.class).addConstant(constant);
        }
        Host.get(ProjectManager.class).addProject(project);
        login(admin);
    }

    private static ApplicationUser user(Long id, String name) {
        ApplicationUser user = new ApplicationUser(id, name, name, name.substring(0, 1).toUpperCase() + name.substring(1), name + "@example.com");
        Host.get(UserManager.class).addUser(user);
        return user;
    }

    public void login(ApplicationUser user) {
        Host.get(JiraAuthenticationContext.class).setLoggedInUser(user);
    }

    /**
     * Adds the workflow "jira" (every project uses it): Open (step 1) -[11 Start]-> In Progress
     * (step 2) -[21 Finish]-> Done (step 3). The given XML goes into the "Start" action: its
     * meta attributes, restrict-to conditions and validators, and its post functions.
     */
    public void workflow(String startActionContent) throws Exception {
        int postFunctions = startActionContent.contains("<post-functions>") ? startActionContent.indexOf("<post-functions>") : startActionContent.length();
        WorkflowEngine.addWorkflow("jira", "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" \"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">"
                + "<workflow>"
                + "<initial-actions><action id=\"1\" name=\"Create\"><results><unconditional-result old-status=\"null\" status=\"open\" step=\"1\"/></results></action></initial-actions>"
                + "<steps>"
                + "<step id=\"1\" name=\"Open\"><meta name=\"jira.status.id\">1</meta><actions>"
                + "<action id=\"11\" name=\"Start\">" + startActionContent.substring(0, postFunctions)
                + "<results><unconditional-result old-status=\"Finished\" status=\"Underway\" step=\"2\"/></results>"
                + startActionContent.substring(postFunctions) + "</action>"
                + "</actions></step>"
                + "<step id=\"2\" name=\"In Progress\"><meta name=\"jira.status.id\">3</meta><actions>"
                + "<action id=\"21\" name=\"Finish\"><results><unconditional-result old-status=\"Finished\" status=\"Done\" step=\"3\"/></results></action>"
                + "</actions></step>"
                + "<step id=\"3\" name=\"Done\"><meta name=\"jira.status.id\">10001</meta></step>"
                + "</steps></workflow>");
    }

    /** Creates a task in the project, which enters the workflow. */
    public MutableIssue issue(String summary) throws Exception {
        MutableIssue issue = new MutableIssue();
        issue.setProjectId(project.getId());
        issue.setIssueTypeId(task.getId());
        issue.setSummary(summary);
        issue.setReporter(admin);
        Map<String, Object> fields = new HashMap<>();
        fields.put("issue", issue);
        Issue created = Host.get(IssueManager.class).createIssueObject(admin, fields);
        return (MutableIssue) created;
    }

    /** Runs a transition of the issue as the logged-in user. */
    public ErrorCollection transition(MutableIssue issue, int actionId) {
        return WorkflowEngine.transition(issue, Host.get(JiraAuthenticationContext.class).getLoggedInUser(), actionId, new HashMap<>());
    }

    public void stop() {
        host.stop();
    }
}
