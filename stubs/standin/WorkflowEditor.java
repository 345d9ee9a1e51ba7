/*
 * Stand-in for the host (Jira): its workflow editor. It shows a workflow module's input, edit and
 * view screens (the module's velocity views, rendered with the params its factory gives) and saves
 * what is submitted on them as the args the factory's getDescriptorParams makes.
 */
package standin;

import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class WorkflowEditor {

    private WorkflowEditor() {
    }

    /** The screen for adding the module to a transition. */
    public static String input(String moduleKey) {
        return render(moduleKey, "input-parameters", null);
    }

    /** The screen for changing the module's saved args. */
    public static String edit(String moduleKey, Map<String, String> args) {
        return render(moduleKey, "edit-parameters", descriptor(moduleKey, args));
    }

    /** How the transition shows the module with its saved args. */
    public static String view(String moduleKey, Map<String, String> args) {
        return render(moduleKey, "view", descriptor(moduleKey, args));
    }

    @SuppressWarnings("unchecked")
    private static String render(String moduleKey, String view, AbstractDescriptor descriptor) {
        Map<String, Object> params = (Map<String, Object>) factory(moduleKey).getVelocityParams(view, descriptor);
        return Views.render(resource(moduleKey, view), params);
    }

    /** The args saved for what was submitted on the input or edit screen. */
    public static Map<String, ?> save(String moduleKey, Map<String, Object> formParams) {
        return factory(moduleKey).getDescriptorParams(new HashMap<>(formParams));
    }

    private static WorkflowPluginFactory factory(String moduleKey) {
        return (WorkflowPluginFactory) Host.get(HostStart.class).getModule(moduleKey);
    }

    /** A descriptor of the module's kind holding the args, as the workflow holds it. */
    @SuppressWarnings("unchecked")
    private static AbstractDescriptor descriptor(String moduleKey, Map<String, String> args) {
        String kind = module(moduleKey).getNodeName();
        if ("workflow-condition".equals(kind)) {
            ConditionDescriptor condition = new ConditionDescriptor();
            condition.getArgs().putAll(args);
            return condition;
        } else if ("workflow-validator".equals(kind)) {
            ValidatorDescriptor validator = new ValidatorDescriptor();
            validator.getArgs().putAll(args);
            return validator;
        }
        FunctionDescriptor function = new FunctionDescriptor();
        function.getArgs().putAll(args);
        return function;
    }

    private static String resource(String moduleKey, String name) {
        NodeList resources = module(moduleKey).getElementsByTagName("resource");
        for (int i = 0; i < resources.getLength(); i++) {
            Element resource = (Element) resources.item(i);
            if (name.equals(resource.getAttribute("name"))) {
                return resource.getAttribute("location");
            }
        }
        throw new IllegalArgumentException("module " + moduleKey + " has no view " + name);
    }

    private static Element module(String moduleKey) {
        NodeList modules = Host.get(HostStart.class).getDescriptor().getDocumentElement().getChildNodes();
        for (int i = 0; i < modules.getLength(); i++) {
            if (modules.item(i) instanceof Element && moduleKey.equals(((Element) modules.item(i)).getAttribute("key"))) {
                return (Element) modules.item(i);
            }
        }
        throw new IllegalArgumentException("no module " + moduleKey);
    }
}
