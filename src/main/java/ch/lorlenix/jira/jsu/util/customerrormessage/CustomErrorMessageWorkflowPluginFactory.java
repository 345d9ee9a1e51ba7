/*
 * Moves the custom error message between the validator's configuration form, its stored descriptor
 * args and the Velocity params. Saving stores the form value only when one is present. Editing and
 * viewing both put the stored arg into the params under the same key.
 */
package ch.lorlenix.jira.jsu.util.customerrormessage;

import ch.lorlenix.jira.jsu.workflow.AbstractJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUuidTaggerPluginFactory;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the optional custom error message of a validator: the arg "customErrorMessage-textValue"
 * that the checks show instead of their own message when it is not blank.
 */
public class CustomErrorMessageWorkflowPluginFactory extends AbstractJsuWorkflowPluginFactory {
    public static final String CUSTOM_ERROR_MESSAGE = "customErrorMessage-textValue";

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        // nothing configured yet
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // A descriptor without the arg puts a null value under the key.
        velocityParams.put(CUSTOM_ERROR_MESSAGE, getDescriptorArgs(descriptor).get(CUSTOM_ERROR_MESSAGE));
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>();
        Object message = WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams.get(CUSTOM_ERROR_MESSAGE));
        // A null result leaves the arg out of the returned map, so the stored descriptor gets no
        // entry for it.
        if (message != null) {
            params.put(CUSTOM_ERROR_MESSAGE, message);
        }
        return params;
    }
}
