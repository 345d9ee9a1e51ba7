/*
 * Builds the configuration screens and saved parameters for a workflow post function that runs a
 * chosen transition on issues reached from the issue in transition. The input, edit and view
 * methods each fill the Velocity map in the same order: first the superclass, then sorted
 * workflow, resolution and status lists, then a scope factory and a copy-fields factory that the
 * constructor creates. That way one form carries all three sets of fields. On save,
 * getDescriptorParams splits the combined workflow-and-transition form value into two params,
 * merges in the params of both delegates and swaps the run-as user name for its user key. One
 * converter list is shared by both delegates and the superclass.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedtransition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.SortedConfigLists;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldsFunctionPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsDescriptorWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Performs a linked workflow transition on the target issue.
 */
@Scanned
public class LinkedTransitionFunctionPluginFactory extends AbstractPreconditionAwareSimpleParamsWorkflowPluginFactory {

    // the workflow name is stored under key WORKFLOW_PARAM, the transition id under "integerValue"
    private static final String WORKFLOW_NAME_PREFIX = "workflowName";
    private static final String WORKFLOW_PARAM = "workflowName-textValue";

    public static final String PERFORM_TRANSITION_AS_USER_PREFIX = "performTransitionAsUser";
    /**
     * After getDescriptorParams runs, the value under this key is a user key, not the user name
     * that the form submitted.
     */
    private static final String PERFORM_TRANSITION_AS_USER = "performTransitionAsUser-user";

    private static final WorkflowParamsConverter COPY_TRANSITION_COMMENT_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_13_0 =
        new LinkedTransitionWorkflowParamsConverterTo2dot13dot0();

    /**
     * Ordered by since-version, oldest first (2.1.0, then 2.13.0), and the same list instance is
     * handed to both delegate factories in the constructor.
     */
    public static final List<WorkflowParamsConverter> WORKFLOW_PARAMS_CONVERTERS = Arrays.asList(
        new LinkedTransitionWorkflowParamsConverterTo2dot1dot0(),
        COPY_TRANSITION_COMMENT_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_13_0
    );

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Linked Transition (JSU)");

    /**
     * Holds the inherited parameter names followed by the five names of this function, and is
     * wrapped unmodifiable so the shared static list cannot be altered through the getter.
     */
    protected static final Collection<String> WORKFLOW_PARAM_NAMES;

    static {
        List<String> workflowParamNames = new ArrayList<>();
        workflowParamNames.addAll(AbstractSimpleParamsDescriptorWorkflowPluginFactory.WORKFLOW_PARAM_NAMES);
        workflowParamNames.addAll(Arrays.asList(
            "integerValue",
            WORKFLOW_PARAM,
            "textValue",
            "status",
            PERFORM_TRANSITION_AS_USER
        ));
        WORKFLOW_PARAM_NAMES = Collections.unmodifiableList(workflowParamNames);
    }

    private final WorkflowManager workflowManager;
    private final UserManager userManager;
    private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
    private final CopyFieldsFunctionPluginFactory copyFieldsFunctionPluginFactory;

    @Inject
    public LinkedTransitionFunctionPluginFactory(
        @ComponentImport WorkflowManager workflowManager,
        @ComponentImport FieldManager fieldManager,
        @ComponentImport UserManager userManager,
        @ComponentImport ConstantsManager constantsManager,
        @ComponentImport PluginAccessor pluginAccessor,
        LicenseService licenseService,
        @Qualifier("analyticsService") AnalyticsService analyticsService,
        FieldCollectionsUtils fieldCollectionsUtils
    ) {
        super(fieldManager, userManager, constantsManager, pluginAccessor, licenseService, analyticsService, pluginInfo);

        this.workflowManager = workflowManager;
        this.userManager = userManager;

        // The delegates are built here rather than injected, reusing the field, user and constants
        // managers passed in, so their form fields sit in the same Velocity map and descriptor
        // args as this function's own.
        this.scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(fieldManager, userManager, constantsManager, true, WORKFLOW_PARAMS_CONVERTERS);
        this.copyFieldsFunctionPluginFactory = new CopyFieldsFunctionPluginFactory(fieldCollectionsUtils, WORKFLOW_PARAMS_CONVERTERS);
    }

    @Override
    protected Collection<String> getWorkflowParamNames() {
        return WORKFLOW_PARAM_NAMES;
    }

    @Override
    protected boolean isMultipleValues(String paramName) {
        // Only the status parameter can hold several values; every other name in
        // WORKFLOW_PARAM_NAMES is treated as single-valued.
        return "status".equals(paramName);
    }

    @Override
    protected List<WorkflowParamsConverter> getWorkflowParamsConverters() {
        return WORKFLOW_PARAMS_CONVERTERS;
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        // A new function has no descriptor yet, so only the selection lists are added here,
        // without any transition name lookup.
        getVelocityParams(velocityParams);

        // add the scope plugin custom fields
        scopeFunctionPluginFactory.getVelocityParamsForInput(velocityParams);

        // add the copy fields plugin custom fields
        copyFieldsFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        // Passing true skips the transition name lookup, since the edit form only needs the
        // selection lists and the saved args.
        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor), true);

        // add the scope plugin custom fields
        scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);

        // add the copy fields plugin custom fields
        copyFieldsFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        Map<String, String> args = getDescriptorArgs(descriptor);
        getVelocityParamsFromDescriptorArgs(velocityParams, args, false);

        // add the scope plugin custom fields
        scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);

        // add the copy fields plugin custom fields
        copyFieldsFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("workflows", SortedConfigLists.getWorkflows());
        velocityParams.put("resolutions", SortedConfigLists.getResolutions());
        velocityParams.put("statuses", SortedConfigLists.getStatuses());
    }

    /**
     * Used by both edit and view; only the view (isEdit false) resolves a readable transition
     * name, and shows "NOT CONFIGURED!!!" when no integer transition id is saved.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args, boolean isEdit) {
        getVelocityParams(velocityParams);

        if (!isEdit) {
            Integer transitionId = WorkflowParamsUtil.getInteger(args);
            String workflowName = WorkflowParamsUtil.getText(WORKFLOW_NAME_PREFIX, args);
            // The workflow name may be empty, in which case getTransitionName searches every
            // workflow for the id.
            velocityParams.put("transitionName", transitionId == null ? "NOT CONFIGURED!!!" : getTransitionName(workflowName, transitionId));
        }
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {

        // Copied into a new HashMap so the delegate and user-key results below can be added on top
        // of the superclass params.
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));

        try {

            String workflowNameTransitionId = extractSingleParam(formParams, "workflowNameTransitionId");
            // the form param holds the workflow name and the transition id separated by a colon
            final int i = workflowNameTransitionId.lastIndexOf(':');

            // The assert only runs with assertions enabled; without them a leading colon (i == 0)
            // passes the check below and stores an empty workflow name, which later matches any
            // workflow.
            assert i > 0 : "No colon or no workflow name in param workflowNameTransitionId?";
            if (i < 0) {
                throw new IllegalArgumentException("No colon in param workflowNameTransitionId");
            }

            params.put(WORKFLOW_PARAM, workflowNameTransitionId.substring(0, i));
            // The id is stored as the text after the colon and is not parsed or checked as a
            // number here.
            params.put("integerValue", workflowNameTransitionId.substring(i + 1));

            // get the descriptor params of the scope plugin custom fields
            params.putAll(scopeFunctionPluginFactory.getDescriptorParams(formParams));

            // get the descriptor params of the copy fields plugin custom fields
            params.putAll(copyFieldsFunctionPluginFactory.getDescriptorParams(formParams));

            // convert the saved user name to the user key
            String applicationUsername = Objects.toString(params.get(PERFORM_TRANSITION_AS_USER), null);
            if (StringUtils.isNotBlank(applicationUsername)) {
                // If no user has that name, or the lookup throws, an empty key replaces the name;
                // a blank name is left as it is.
                String applicationUserKey = "";
                try {
                    ApplicationUser user = userManager.getUserByName(applicationUsername);
                    if (user != null) {
                        applicationUserKey = user.getKey();
                    }
                } catch (Exception e) {
                    // the user key stays empty if the lookup fails
                }
                params.put(PERFORM_TRANSITION_AS_USER, applicationUserKey);
            }

        } catch (IllegalArgumentException iae) {
            // Params already put before the failure are kept and returned; if the colon was
            // missing, the scope, copy-fields and user-key steps never ran.
            postInvalidInputAnalyticsEvent(formParams);
        }

        return params;
    }

    /**
     * Searches all workflows, or only the named one when a name is given, and returns the name of
     * the first action with that id; if none is found the id itself is returned as text, e.g. 31
     * gives "31".
     */
    private String getTransitionName(String workflowName, int actionId) {
        for (JiraWorkflow workflow : workflowManager.getWorkflows()) {
            if (StringUtils.isNotEmpty(workflowName) && !workflowName.equals(workflow.getName())) {
                continue;
            }

            ActionDescriptor actionDescriptor = workflow.getDescriptor().getAction(actionId);
            if (actionDescriptor != null) {
                return actionDescriptor.getName();
            }
        }

        return Integer.toString(actionId);
    }

}
