/*
 * Declares the four Velocity and descriptor-parameter hooks that each concrete JSU workflow
 * factory must implement, and adds one helper that takes the argument map from a condition,
 * validator or function descriptor.
 */
package ch.lorlenix.jira.jsu.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJsuWorkflowPluginFactory extends AbstractWorkflowPluginFactory
{
    public abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    public abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams,
            AbstractDescriptor descriptor);

    public abstract void getVelocityParamsForView(Map<String, Object> velocityParams,
            AbstractDescriptor descriptor);

    public abstract Map<String, ?> getDescriptorParams(Map<String, Object> formParams);

    /**
     * A null descriptor fails every instanceof test and so also gets a new empty map, as does any
     * descriptor that is not a condition, validator or function.
     */
    protected Map<String, String> getDescriptorArgs(AbstractDescriptor descriptor)
    {
        if (descriptor instanceof ConditionDescriptor)
        {
            return ((ConditionDescriptor) descriptor).getArgs();
        }
        else if (descriptor instanceof ValidatorDescriptor)
        {
            return ((ValidatorDescriptor) descriptor).getArgs();
        }
        else if (descriptor instanceof FunctionDescriptor)
        {
            return ((FunctionDescriptor) descriptor).getArgs();
        }
        else
        {
            return new HashMap<String, String>();
        }
    }
}
