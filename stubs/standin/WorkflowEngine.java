/*
 * Stand-in for the host (Jira): its workflow engine. Jira runs its workflows on OSWorkflow, and so
 * does the stand-in: OSWorkflow's own engine over an in-memory store, with the workflows the host
 * holds (WorkflowManager). The conditions, validators and functions that a workflow names in
 * "class.name" are created as the host creates plug-in module objects: by autowiring.
 */
package standin;

import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.AbstractWorkflow;
import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.StoreException;
import com.opensymphony.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.config.Configuration;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.loader.WorkflowLoader;
import com.opensymphony.workflow.spi.SimpleStep;
import com.opensymphony.workflow.spi.Step;
import com.opensymphony.workflow.spi.WorkflowStore;
import com.opensymphony.workflow.spi.memory.MemoryWorkflowStore;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkflowEngine extends AbstractWorkflow {

    /** The document type that OSWorkflow's loader validates a workflow against. */
    private static final String DOCTYPE = "<!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.7//EN\" "
            + "\"http://www.opensymphony.com/osworkflow/workflow_2_7.dtd\">\n";

    private static final MemoryWorkflowStore STORE = new MemoryWorkflowStore();

    public WorkflowEngine(ApplicationUser user) {
        final String caller = user != null ? user.getKey() : null;
        context = new WorkflowContext() {
            @Override
            public String getCaller() {
                return caller;
            }

            @Override
            public void setRollbackOnly() {
            }
        };
        setConfiguration(new HostConfiguration());
    }

    /**
     * Adds a workflow to the host from its OSWorkflow XML. As in Jira's workflows, every result
     * first sets the issue's status to the one of its step (UpdateIssueStatusFunction).
     */
    @SuppressWarnings("unchecked")
    public static JiraWorkflow addWorkflow(String name, String xml) throws Exception {
        WorkflowDescriptor descriptor = load(xml);
        List<ActionDescriptor> actions = new ArrayList<>(descriptor.getInitialActions());
        actions.addAll(descriptor.getGlobalActions());
        descriptor.getSteps().forEach(step -> actions.addAll(((com.opensymphony.workflow.loader.StepDescriptor) step).getActions()));
        for (ActionDescriptor action : actions) {
            FunctionDescriptor updateStatus = new FunctionDescriptor();
            updateStatus.setType("class");
            updateStatus.getArgs().put("class.name", UpdateIssueStatusFunction.class.getName());
            action.getUnconditionalResult().getPostFunctions().add(0, updateStatus);
        }
        JiraWorkflow workflow = new JiraWorkflow(name, descriptor);
        Host.get(WorkflowManager.class).addWorkflow(workflow);
        return workflow;
    }

    /** Reads OSWorkflow XML, with or without its document type. */
    public static WorkflowDescriptor load(String xml) throws Exception {
        String document = xml.contains("<!DOCTYPE") ? xml : DOCTYPE + xml;
        return WorkflowLoader.load(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Puts a new issue into its workflow, as the host does on create: the initial action runs with
     * its post functions, and the issue gets its workflow entry and first status.
     */
    public static void createEntry(MutableIssue issue, ApplicationUser user, Map<String, Object> fields) throws WorkflowException {
        JiraWorkflow workflow = Host.get(WorkflowManager.class).getWorkflow(issue);
        if (workflow == null) {
            return;
        }
        Map<String, Object> inputs = newInputs(issue, fields);
        int initialAction = ((ActionDescriptor) workflow.getDescriptor().getInitialActions().get(0)).getId();
        WorkflowEngine engine = new WorkflowEngine(user);
        issue.setWorkflowId(engine.initialize(workflow.getName(), initialAction, inputs));
        storeChanges(issue, inputs);
    }

    /**
     * Runs a transition of an issue as the host does: the action's conditions and validators, the
     * move to the result step's status and the post functions.
     *
     * @param params the values entered on the transition screen; "comment" becomes the comment
     * @return the errors of the validators, or of a refused transition; empty when it ran. A refused
     *         transition is undone: the issue keeps its status and its entry its current steps.
     */
    @SuppressWarnings("unchecked")
    public static ErrorCollection transition(MutableIssue issue, ApplicationUser user, int actionId, Map<String, Object> params) {
        ErrorCollection errors = new ErrorCollection();
        Map<String, Object> inputs = newInputs(issue, params);
        Status status = issue.getStatus();
        List<Step> currentSteps = STORE.findCurrentSteps(issue.getWorkflowId());
        List<Step> historySteps = STORE.findHistorySteps(issue.getWorkflowId());
        List<Step> currentBefore = copy(currentSteps);
        List<Step> historyBefore = copy(historySteps);
        try {
            new WorkflowEngine(user).doAction(issue.getWorkflowId(), actionId, inputs);
            storeChanges(issue, inputs);
            return errors;
        } catch (InvalidInputException e) {
            for (Object message : e.getGenericErrors()) {
                errors.addErrorMessage(String.valueOf(message));
            }
            ((Map<String, String>) e.getErrors()).forEach(errors::addError);
        } catch (WorkflowException | InvalidActionException e) {
            errors.addErrorMessage(e.getMessage());
        }
        issue.setStatus(status);
        currentSteps.clear();
        currentSteps.addAll(currentBefore);
        historySteps.clear();
        historySteps.addAll(historyBefore);
        return errors;
    }

    /** Copies of the steps, so that marking a step finished leaves the copies as they were. */
    private static List<Step> copy(List<Step> steps) {
        List<Step> copies = new ArrayList<>();
        for (Step step : steps) {
            copies.add(new SimpleStep(step.getId(), step.getEntryId(), step.getStepId(), step.getActionId(), step.getOwner(),
                    step.getStartDate(), step.getDueDate(), step.getFinishDate(), step.getStatus(), step.getPreviousStepIds(),
                    step.getCaller()));
        }
        return copies;
    }

    /**
     * The transient vars that the transition of the issue by the action hands to its functions,
     * as OSWorkflow fills them (issue, originalissueobject, pkey, changeItems, context, entry,
     * store, descriptor, actionId, currentSteps), without running the transition.
     */
    public static Map<String, Object> transientVars(MutableIssue issue, ApplicationUser user, int actionId, Map<String, Object> params)
            throws WorkflowException {
        Map<String, Object> transientVars = newInputs(issue, params);
        WorkflowEngine engine = new WorkflowEngine(user);
        WorkflowStore store = engine.getPersistence();
        engine.populateTransientMap(store.findEntry(issue.getWorkflowId()), transientVars, Collections.emptyList(), actionId,
                store.findCurrentSteps(issue.getWorkflowId()));
        return transientVars;
    }

    private static Map<String, Object> newInputs(MutableIssue issue, Map<String, Object> params) {
        Map<String, Object> inputs = new HashMap<>(params != null ? params : Collections.emptyMap());
        inputs.put("issue", issue);
        inputs.put("originalissueobject", Host.get(IssueFactory.class).cloneIssue(issue));
        inputs.put("pkey", issue.getProjectObject() != null ? issue.getProjectObject().getKey() : null);
        inputs.put("changeItems", new ArrayList<ChangeItemBean>());
        return inputs;
    }

    @SuppressWarnings("unchecked")
    private static void storeChanges(MutableIssue issue, Map<String, Object> inputs) {
        Host.get(ChangeHistoryManager.class).addChangeItems(issue, (List<ChangeItemBean>) inputs.get("changeItems"));
    }

    /** Module objects are made by the plug-in's autowiring, as the host makes them. */
    @Override
    protected Object loadObject(String className) {
        try {
            return Host.get(HostStart.class).createModuleObject(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The workflows of the host, kept in memory. */
    private static final class HostConfiguration implements Configuration {
        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public String getPersistence() {
            return MemoryWorkflowStore.class.getName();
        }

        @Override
        public Map getPersistenceArgs() {
            return Collections.emptyMap();
        }

        @Override
        public WorkflowDescriptor getWorkflow(String name) {
            JiraWorkflow workflow = Host.get(WorkflowManager.class).getWorkflow(name);
            return workflow != null ? workflow.getDescriptor() : null;
        }

        @Override
        public String[] getWorkflowNames() {
            return Host.get(WorkflowManager.class).getWorkflows().stream().map(JiraWorkflow::getName).toArray(String[]::new);
        }

        @Override
        public WorkflowStore getWorkflowStore() throws StoreException {
            return STORE;
        }

        @Override
        public void load(URL url) {
        }

        @Override
        public boolean removeWorkflow(String name) {
            return false;
        }

        @Override
        public boolean saveWorkflow(String name, WorkflowDescriptor descriptor, boolean replace) {
            return false;
        }
    }
}
