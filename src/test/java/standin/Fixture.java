package standin;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.EpicLinkCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.function.Executable;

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
        WorkflowEngine.addWorkflow("jira", "<workflow>"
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

    /** Creates a sub-task of the parent. */
    public MutableIssue subTask(MutableIssue parent, String summary) throws Exception {
        MutableIssue issue = issue(summary);
        issue.setIssueTypeId(subTask.getId());
        Host.get(SubTaskManager.class).createSubTaskIssueLink(parent, issue, admin);
        issue.resetModifiedFields();
        return issue;
    }

    /**
     * Adds the issue type "Epic" (id 10) and Jira Software's "Epic Link" field, whose value is the
     * epic issue.
     */
    public CustomField epicLink() {
        Host.get(ConstantsManager.class).addConstant(new IssueType("10", "Epic", 10L, false));
        CustomField epicLink = new CustomField("customfield_10100", "Epic Link", new EpicLinkCFType());
        Host.get(CustomFieldManager.class).addCustomField(epicLink);
        return epicLink;
    }

    /** Runs a transition of the issue as the logged-in user. */
    public ErrorCollection transition(MutableIssue issue, int actionId) {
        return WorkflowEngine.transition(issue, Host.get(JiraAuthenticationContext.class).getLoggedInUser(), actionId, new HashMap<>());
    }

    /**
     * Runs the work of a post function behind its licence check: the protected executeFunction of
     * the module object the host created, with the transient vars of the "Start" transition.
     *
     * @return the transient vars after the run
     */
    public Map<String, Object> executeFunction(String moduleKey, MutableIssue issue, Map<String, ?> args,
            Map<String, Object> params) throws Exception {
        Object function = host.getModule(moduleKey + "/function-class");
        Map<String, Object> transientVars = WorkflowEngine.transientVars(issue,
                Host.get(JiraAuthenticationContext.class).getLoggedInUser(), 11, params);
        for (Class<?> type = function.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("executeFunction") && method.getParameterCount() == 3) {
                    method.setAccessible(true);
                    try {
                        method.invoke(function, transientVars, new HashMap<>(args), null);
                    } catch (InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                    return transientVars;
                }
            }
        }
        throw new NoSuchMethodException(function.getClass().getName() + ".executeFunction");
    }

    /** A condition, validator or function element of the class, with the given arg names and values. */
    public static String rule(String element, String className, String... args) {
        StringBuilder xml = new StringBuilder("<" + element + " type=\"class\"><arg name=\"class.name\">" + className + "</arg>");
        for (int i = 0; i < args.length; i += 2) {
            xml.append("<arg name=\"").append(args[i]).append("\"><![CDATA[").append(args[i + 1]).append("]]></arg>");
        }
        return xml.append("</").append(element).append(">").toString();
    }

    /**
     * The args of the condition, validator or post function of class className on the "Start"
     * action (11) of the workflow; null when it has none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> ruleArgs(com.atlassian.jira.workflow.JiraWorkflow workflow, String className) {
        com.opensymphony.workflow.loader.ActionDescriptor start = workflow.getDescriptor().getAction(11);
        java.util.List<Object> rules = new java.util.ArrayList<>(start.getValidators());
        rules.addAll(start.getPostFunctions());
        rules.addAll(start.getUnconditionalResult().getPostFunctions());
        if (start.getRestriction() != null) {
            rules.addAll(start.getRestriction().getConditionsDescriptor().getConditions());
        }
        for (Object rule : rules) {
            Map<String, String> args = rule instanceof com.opensymphony.workflow.loader.ConditionDescriptor
                    ? ((com.opensymphony.workflow.loader.ConditionDescriptor) rule).getArgs()
                    : rule instanceof com.opensymphony.workflow.loader.ValidatorDescriptor
                    ? ((com.opensymphony.workflow.loader.ValidatorDescriptor) rule).getArgs()
                    : ((com.opensymphony.workflow.loader.FunctionDescriptor) rule).getArgs();
            if (className.equals(args.get("class.name"))) {
                return args;
            }
        }
        return null;
    }

    public void stop() {
        host.stop();
    }

    /** What the loggers wrote while the action ran (slf4j-simple writes to System.err). */
    public static String logOf(Executable action) throws Throwable {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            action.execute();
        } finally {
            System.setErr(err);
        }
        return log.toString("UTF-8");
    }
}
