/*
 * Workflow plugin factory for functions that act on a scope of issues. It declares the eight
 * configuration keys such a function stores and adds the list of link ends to the input, edit and
 * view templates. It also presets the maximum result count for JQL scopes. Callers can pass extra
 * parameter converters, which are returned from getWorkflowParamsConverters. The key constants are
 * public so other code can read the stored parameters; ScopeResolver, for example, reads the limit
 * by MAX_ALLOWED_PREFIX.
 */
package ch.lorlenix.jira.jsu.util.scope;

import ch.lorlenix.jira.jsu.config.SortedConfigLists;
import ch.lorlenix.jira.jsu.util.jql.JqlEngine;
import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Common start of every scope processing function shall have the same structure, use this factory.
 */
public class ScopeFunctionPluginFactory extends AbstractSimpleParamsWorkflowPluginFactory {
    /**
     * Each stored key is a prefix plus a suffix; SOURCE_PREFIX, for example, gives
     * "source-scopeTarget".
     */
    public static final String SOURCE_PREFIX = "source";
    public static final String SCOPE_SOURCE = SOURCE_PREFIX + "-scopeTarget";
    public static final String DESTINATION_PREFIX = "destination";
    public static final String SCOPE_DESTINATION = DESTINATION_PREFIX + "-scopeTarget";
    public static final String SOURCE_LINK_END_PREFIX = "scopeSource";
    public static final String SOURCE_LINK_END = SOURCE_LINK_END_PREFIX + "-linkEnd";
    public static final String DESTINATION_LINK_END_PREFIX = "scopeDestination";
    public static final String DESTINATION_LINK_END = DESTINATION_LINK_END_PREFIX + "-linkEnd";
    /**
     * The JQL keys reuse the link end prefixes, giving "scopeSource-jql" and
     * "scopeDestination-jql".
     */
    public static final String SOURCE_JQL = SOURCE_LINK_END_PREFIX + "-jql";
    public static final String DESTINATION_JQL = DESTINATION_LINK_END_PREFIX + "-jql";
    public static final String MAX_ALLOWED_PREFIX = "maxAllowed";
    public static final String MAX_ALLOWED = MAX_ALLOWED_PREFIX + "-integerValue";

    /**
     * Passed to SortedConfigLists.getLinkEnds to decide which link ends the templates offer.
     */
    private final boolean includeAnyLinkEnd;
    /**
     * Starts empty, and only the second constructor fills it.
     */
    private final List<WorkflowParamsConverter> extendableWorkflowParamsConverters = new ArrayList<>();

    public ScopeFunctionPluginFactory(FieldManager fieldManager, UserManager userManager, ConstantsManager constantsManager, boolean includeAnyLinkEnd) {
        super(fieldManager, userManager, constantsManager);
        this.includeAnyLinkEnd = includeAnyLinkEnd;
    }

    public ScopeFunctionPluginFactory(FieldManager fieldManager, UserManager userManager, ConstantsManager constantsManager,
                                      boolean includeAnyLinkEnd, List<WorkflowParamsConverter> additionalWorkflowParamsConverter) {
        this(fieldManager, userManager, constantsManager, includeAnyLinkEnd);
        // The elements are copied into the field, so later changes to the argument list do not
        // affect this factory.
        extendableWorkflowParamsConverters.addAll(additionalWorkflowParamsConverter);
    }

    @Override
    protected Collection<String> getWorkflowParamNames() {
        // "scopeType" has no constant of its own here; the other seven keys come from the
        // constants above.
        return Arrays.asList(
            "scopeType",
            SCOPE_SOURCE,
            SCOPE_DESTINATION,
            SOURCE_LINK_END,
            DESTINATION_LINK_END,
            SOURCE_JQL,
            DESTINATION_JQL,
            MAX_ALLOWED
        );
    }

    @Override
    protected List<WorkflowParamsConverter> getWorkflowParamsConverters() {
        return extendableWorkflowParamsConverters;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);
        getVelocityParams(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);
        getVelocityParams(velocityParams);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);
        getVelocityParams(velocityParams);
    }

    /**
     * Shared by all three template hooks, each of which first lets the base class fill the map.
     */
    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("linkEnds", SortedConfigLists.getLinkEnds(includeAnyLinkEnd));
    }

    @Override
    protected void addSavedParams(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.addSavedParams(velocityParams, descriptor);
        // Fills the limit only when the map has no value for it, so a function saved without a
        // limit shows 50, and a saved value is kept.
        velocityParams.putIfAbsent(MAX_ALLOWED, JqlEngine.DEFAULT_MAX_ALLOWED);
    }
}
