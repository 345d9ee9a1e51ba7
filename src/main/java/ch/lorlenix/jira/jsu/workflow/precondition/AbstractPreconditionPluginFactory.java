/*
 * Builds the workflow-editor configuration for a precondition by layering a wrapped condition
 * factory on top of its own settings. Each velocity and descriptor method runs the superclass
 * first, then adds the precondition flag, then hands the same map to the condition factory, so on
 * a shared key the condition factory's value wins. The factory stores the mode and the
 * negate-result flag itself.
 */
package ch.lorlenix.jira.jsu.workflow.precondition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.workflow.AbstractJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractPreconditionPluginFactory<CONDITION_FACTORY extends AbstractJsuWorkflowPluginFactory> extends AbstractSimpleParamsWorkflowPluginFactory {

    /**
     * This is the bare prefix of the mode parameter. PRECONDITION_MODE appends the -textValue
     * suffix, and that suffixed name is the one returned by getWorkflowParamNames.
     */
    public static final String PRECONDITION_MODE_PREFIX = "preconditionMode";
    public static final String PRECONDITION_MODE = "preconditionMode-textValue";

    public static final String PRECONDITION_NEGATE_RESULT_PREFIX = "preconditionNegateResult";
    public static final String PRECONDITION_NEGATE_RESULT = "preconditionNegateResult-booleanValue";
    /**
     * This is the condition factory whose input, edit, view and descriptor handling is merged into
     * this factory's.
     */
    private final CONDITION_FACTORY conditionWorkflowPluginFactory;

    public AbstractPreconditionPluginFactory(FieldManager fieldManager,
                                             UserManager userManager,
                                             ConstantsManager constantsManager,
                                             CONDITION_FACTORY conditionWorkflowPluginFactory,
                                             AnalyticsService analyticsService,
                                             AnalyticsPluginInfo pluginInfo) {
        super(fieldManager, userManager, constantsManager, analyticsService, pluginInfo);
        this.conditionWorkflowPluginFactory = conditionWorkflowPluginFactory;
    }

    /**
     * The Concrete CondicionPluginFactory
     * NOTE: this is normal an Service from spring
     *
     * @return the concrete Condition Plugin Factory
     */
    public CONDITION_FACTORY getConditionWorkflowPluginFactory() {
        return conditionWorkflowPluginFactory;
    }

    @Override
    protected Collection<String> getWorkflowParamNames() {
        // Returns just these two names. The condition's own parameters reach the descriptor
        // through the wrapped factory in getDescriptorParams.
        return Arrays.asList(PRECONDITION_MODE, PRECONDITION_NEGATE_RESULT);
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        // New configurations start in DISCARD mode. The edit and view methods set no mode at this
        // level.
        velocityParams.put(PRECONDITION_MODE, PreconditionMode.DISCARD.toString());
        velocityParams.put(Precondition.PRECONDITION, Boolean.TRUE);

        getConditionWorkflowPluginFactory().getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        velocityParams.put(Precondition.PRECONDITION, Boolean.TRUE);

        getConditionWorkflowPluginFactory().getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        velocityParams.put(Precondition.PRECONDITION, Boolean.TRUE);

        getConditionWorkflowPluginFactory().getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // Copies the superclass result into a mutable Map<String, Object> so that entries can be
        // added to it.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));
        // Stored as the string "true", unlike the Boolean.TRUE placed in the velocity maps.
        params.put(Precondition.PRECONDITION, "true");

        // Added last, so a key returned by both sides keeps the condition factory's value. For
        // example, two superclass keys plus precondition plus three non-colliding condition keys
        // give six entries.
        params.putAll(getConditionWorkflowPluginFactory().getDescriptorParams(formParams));
        return params;
    }
}
