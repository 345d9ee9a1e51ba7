/*
 * Configures the single parameter that decides whether a precondition-aware post-function runs.
 */
package ch.lorlenix.jira.jsu.workflow.precondition;

import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;

/**
 * This PluginFactory is responsible to provide the configuration for a PreconditionBasedFunction
 */
public class PreconditionAwareFunctionPluginFactory extends AbstractSimpleParamsWorkflowPluginFactory {

    /**
     * AbstractPreconditionAwareFunction reads the mode through WorkflowParamsUtil.getText using
     * this prefix. A missing or unrecognised value makes the function run in ALWAYS mode.
     */
    public static final String PRECONDITION_AWARE_FUNCTION_MODE_PREFIX = "preconditionAwareFunctionMode";
    /**
     * This suffixed name is the only workflow parameter registered. When the function reads it
     * back, only ALWAYS, TRUE or FALSE are recognised.
     */
    public static final String PRECONDITION_AWARE_FUNCTION_MODE = "preconditionAwareFunctionMode-textValue";

    public PreconditionAwareFunctionPluginFactory(FieldManager fieldManager,
                                                  UserManager userManager,
                                                  ConstantsManager constantsManager) {
        super(fieldManager, userManager, constantsManager);
    }

    @Override
    protected Collection<String> getWorkflowParamNames() {
        return Collections.singletonList(PRECONDITION_AWARE_FUNCTION_MODE);
    }
}
