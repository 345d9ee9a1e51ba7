/*
 * Stand-in for the host (the configuration manager, the app that calls the SPI): not the real app.
 * It finds the plug-in's handlers among the modules of its descriptor (cmj-global-configuration-handler,
 * cmj-project-configuration-handler, cmj-workflow-participant-handler) and does with them what an
 * export and an import of a configuration snapshot do: global and project configuration by handler
 * key; a workflow as its OSWorkflow XML, each rule's args passed through every workflow participant
 * handler in turn (a null answer leaves them as they were).
 */
package standin;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;
import com.botronsoft.cmj.spi.configuration.global.GlobalConfigurationHandler;
import com.botronsoft.cmj.spi.configuration.project.ProjectConfigurationHandler;
import com.botronsoft.cmj.spi.configuration.workflow.WorkflowParticipantHandler;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ConfigurationManager {

    private final Map<String, GlobalConfigurationHandler> globalHandlers = new LinkedHashMap<>();
    private final Map<String, ProjectConfigurationHandler> projectHandlers = new LinkedHashMap<>();
    private final List<WorkflowParticipantHandler> workflowHandlers = new ArrayList<>();

    public ConfigurationManager(HostStart host) {
        NodeList modules = host.getDescriptor().getDocumentElement().getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            Node node = modules.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            String key = ((Element) node).getAttribute("key");
            switch (node.getNodeName()) {
                case "cmj-global-configuration-handler":
                    globalHandlers.put(key, (GlobalConfigurationHandler) host.getModule(key));
                    break;
                case "cmj-project-configuration-handler":
                    projectHandlers.put(key, (ProjectConfigurationHandler) host.getModule(key));
                    break;
                case "cmj-workflow-participant-handler":
                    workflowHandlers.add((WorkflowParticipantHandler) host.getModule(key));
                    break;
                default:
            }
        }
    }

    /** The global configuration of each handler that has one, by handler key. */
    public Map<String, String> exportGlobalConfiguration(ExportContext context) {
        Map<String, String> snapshot = new LinkedHashMap<>();
        globalHandlers.forEach((key, handler) -> handler.exportConfiguration(context).ifPresent(c -> snapshot.put(key, c)));
        return snapshot;
    }

    public void importGlobalConfiguration(Map<String, String> snapshot, ImportContext context) {
        globalHandlers.forEach((key, handler) -> handler.importConfiguration(snapshot.get(key), context));
    }

    public void deleteGlobalConfiguration() {
        globalHandlers.values().forEach(GlobalConfigurationHandler::deleteConfiguration);
    }

    public Map<String, String> exportProject(Project project, ExportContext context) {
        Map<String, String> snapshot = new LinkedHashMap<>();
        projectHandlers.forEach((key, handler) -> handler.exportConfiguration(project, context).ifPresent(c -> snapshot.put(key, c)));
        return snapshot;
    }

    public void importProject(Map<String, String> snapshot, Project project, ImportContext context) {
        projectHandlers.forEach((key, handler) -> handler.importConfiguration(snapshot.get(key), project, context));
    }

    public void deleteProject(Project project) {
        projectHandlers.values().forEach(handler -> handler.deleteConfiguration(project));
    }

    /** The workflow's XML with the args of its rules as the handlers export them. */
    public String exportWorkflow(JiraWorkflow workflow, ExportContext context) throws Exception {
        WorkflowDescriptor descriptor = copy(workflow.getDescriptor());
        transformRules(descriptor, (className, args) -> {
            for (WorkflowParticipantHandler handler : workflowHandlers) {
                Map<String, String> exported = handler.transformArgumentsForExport(className, new HashMap<>(args), context);
                args = exported != null ? exported : args;
            }
            return args;
        });
        return xml(descriptor);
    }

    /** Adds the exported workflow to the host under the name, with its rules' args as the handlers import them. */
    public JiraWorkflow importWorkflow(String name, String snapshot, ImportContext context) throws Exception {
        WorkflowDescriptor descriptor = WorkflowEngine.load(snapshot);
        transformRules(descriptor, (className, args) -> {
            for (WorkflowParticipantHandler handler : workflowHandlers) {
                Map<String, String> imported = handler.transformArgumentsForImport(className, new HashMap<>(args), context);
                args = imported != null ? imported : args;
            }
            return args;
        });
        JiraWorkflow workflow = new JiraWorkflow(name, descriptor);
        Host.get(WorkflowManager.class).addWorkflow(workflow);
        return workflow;
    }

    private interface RuleTransform {
        Map<String, String> apply(String className, Map<String, String> args);
    }

    /** Every condition, validator and function of every action, its args replaced by the transform's. */
    @SuppressWarnings("unchecked")
    private static void transformRules(WorkflowDescriptor descriptor, RuleTransform transform) {
        List<ActionDescriptor> actions = new ArrayList<>(descriptor.getInitialActions());
        actions.addAll(descriptor.getGlobalActions());
        for (Object step : descriptor.getSteps()) {
            actions.addAll(((StepDescriptor) step).getActions());
        }
        List<AbstractDescriptor> rules = new ArrayList<>();
        for (ActionDescriptor action : actions) {
            if (action.getRestriction() != null) {
                for (Object conditions : action.getRestriction().getConditions()) {
                    addConditions((ConditionsDescriptor) conditions, rules);
                }
            }
            rules.addAll(action.getValidators());
            rules.addAll(action.getPreFunctions());
            rules.addAll(action.getPostFunctions());
            List<ResultDescriptor> results = new ArrayList<>(action.getConditionalResults());
            results.add(action.getUnconditionalResult());
            for (ResultDescriptor result : results) {
                rules.addAll(result.getPreFunctions());
                rules.addAll(result.getPostFunctions());
            }
        }
        for (AbstractDescriptor rule : rules) {
            Map<String, String> args = argsOf(rule);
            Map<String, String> transformed = transform.apply(args.get("class.name"), new HashMap<>(args));
            args.clear();
            args.putAll(transformed);
        }
    }

    private static void addConditions(ConditionsDescriptor conditions, List<AbstractDescriptor> rules) {
        for (Object condition : conditions.getConditions()) {
            if (condition instanceof ConditionsDescriptor) {
                addConditions((ConditionsDescriptor) condition, rules);
            } else {
                rules.add((ConditionDescriptor) condition);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> argsOf(AbstractDescriptor rule) {
        if (rule instanceof ConditionDescriptor) {
            return ((ConditionDescriptor) rule).getArgs();
        }
        if (rule instanceof ValidatorDescriptor) {
            return ((ValidatorDescriptor) rule).getArgs();
        }
        return ((FunctionDescriptor) rule).getArgs();
    }

    private static WorkflowDescriptor copy(WorkflowDescriptor descriptor) throws Exception {
        return WorkflowEngine.load(xml(descriptor));
    }

    private static String xml(WorkflowDescriptor descriptor) {
        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            descriptor.writeXML(writer, 0);
        }
        return out.toString();
    }

}
