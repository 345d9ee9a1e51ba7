/*
 * Base for workflow function, condition and validator factories that keep every parameter as a
 * String in the descriptor's args. Saving goes through getDescriptorParams, which ensures a uuid,
 * posts a configuration analytics event and turns each name from getWorkflowParamNames into a
 * String, joining multi-valued ones with "@@". Loading for the edit and view pages goes through
 * addSavedParams, which runs the saved args through the subclass's converters and puts each param,
 * or its "_list" collection, into the velocity map. Analytics events are posted only when both the
 * analytics service and the plugin info were supplied.
 */
package ch.lorlenix.jira.jsu.workflow.util;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsConstants;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.workflow.AbstractJsuWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Basic functionality given to simple plugin factory implementations. Simple means that all params are stored as Strings
 * in descriptor's args map. No casting from otherwise necessary Object instance to String.
 */
public abstract class AbstractSimpleParamsWorkflowPluginFactory extends AbstractJsuWorkflowPluginFactory implements
        WorkflowPluginFunctionFactory, WorkflowPluginConditionFactory, WorkflowPluginValidatorFactory {

    /**
     * Suffix appended to the param name to denote a special _list parameter. E.g. if a parameter is named 'blah' then
     * the list parameter is named blah_list.
     */
    public static final String MULTIPLE_VALUES_SUFFIX = "_list";

    private final FieldManager fieldManager;
    private final UserManager userManager;
    private final ConstantsManager constantsManager;
    /**
     * Named after the runtime class, so log lines show the concrete subclass rather than this
     * base.
     */
    protected final Logger LOG = Logger.getLogger(getClass());

    private final AnalyticsPluginInfo pluginInfo;
    private final AnalyticsService analyticsService;
    /**
     * Used here only to generate a uuid when the submitted form has none.
     */
    private final WorkflowParamsUuidTaggerPluginFactory workflowParamsUuidTaggerPluginFactory;


    protected AbstractSimpleParamsWorkflowPluginFactory(FieldManager fieldManager, UserManager userManager,
                                                        ConstantsManager constantsManager,
                                                        AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        this.fieldManager = fieldManager;
        this.userManager = userManager;
        this.constantsManager = constantsManager;
        this.pluginInfo = pluginInfo;
        this.analyticsService = analyticsService;
        workflowParamsUuidTaggerPluginFactory = new WorkflowParamsUuidTaggerPluginFactory();
    }

    /**
     * Passes a null analytics service and null plugin info, which turns off every analytics event
     * and the userAction velocity entry in this class.
     */
    protected AbstractSimpleParamsWorkflowPluginFactory(FieldManager fieldManager, UserManager userManager,
                                                        ConstantsManager constantsManager) {
        this(fieldManager, userManager, constantsManager, null, null);
    }


    /**
     * Get names of the workflow parameters of this plugin.
     *
     * @return the names of the workflow parameters of this plugin.
     */
    protected abstract Collection<String> getWorkflowParamNames();

    /**
     * Defaults to single-valued. A subclass returning true for a name switches both loading (to a
     * collection under name plus "_list") and saving (to an "@@"-joined String) for that name.
     */
    protected boolean isMultipleValues(String paramName) {
        return false;
    }

    /**
     * @return the {@code WorkflowParamsConverter}s which are valid for this plugin factory.
     */
    protected List<WorkflowParamsConverter> getWorkflowParamsConverters() {
        // With no converters, getConvertedParams still passes the saved args through
        // WorkflowParamsConversionEngine, which then applies no conversion.
        return Collections.emptyList();
    }

    protected Map<String, String> getConvertedParams(AbstractDescriptor descriptor) {
        Map<String, String> args = getDescriptorArgs(descriptor);
        // The engine sorts converters by since-version and skips any that is not newer than the
        // saved jsuWorkflowParamsVersion; with no saved version every converter runs. For example,
        // with params saved under "2.1-SNAPSHOT", read as 2.1, a converter since 2.2 runs and one
        // since 2.1 does not.
        return WorkflowParamsConversionEngine.applyConversions(args, getWorkflowParamsConverters());
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        if (analyticsService != null && pluginInfo != null) {
            // The input page marks the action as create; getDescriptorParams later reads
            // "userAction" from the form params for its event.
            velocityParams.put("userAction", "create");
            // The analytics event for the input page is posted as a "view" action
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION, new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                    .setAdminPage(AnalyticsConstants.getAnalyticsAdminPageTitle("View",
                            pluginInfo.getPluginType(),
                            pluginInfo.getPluginName()))
                    .setUserAction("view")
                    .build());
        }
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Saved params are loaded before the analytics check, so the edit page gets them even when
        // analytics is off.
        addSavedParams(velocityParams, descriptor);

        if (analyticsService != null && pluginInfo != null) {
            // Marks the form as an update, while the event itself records opening the edit page as
            // a view action.
            velocityParams.put("userAction", "update");
            analyticsService.postEvent(AnalyticsEvent.ADMINISTRATION, new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                    .setAdminPage(AnalyticsConstants.getAnalyticsAdminPageTitle("Edit",
                            pluginInfo.getPluginType(),
                            pluginInfo.getPluginName()))
                    .setUserAction("view")
                    .build());
        }
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // The view page loads the same saved params as edit but sets no userAction and posts no
        // event.
        addSavedParams(velocityParams, descriptor);
    }

    protected void addSavedParams(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        Map<String, ?> args = getConvertedParams(descriptor);

        for (String paramName : getWorkflowParamNames()) {
            if (isMultipleValues(paramName)) {
                Collection<Object> os = WorkflowParamsUtil.extractAndConvertMultiple(fieldManager, userManager, constantsManager, args,
                        paramName);
                // A multi-valued param named fields lands under fields_list, so templates must
                // read that key; single values keep the bare name.
                velocityParams.put(paramName + MULTIPLE_VALUES_SUFFIX, os);
            } else {
                Object o = WorkflowParamsUtil.extractAndConvert(fieldManager, userManager, constantsManager, args, paramName);
                velocityParams.put(paramName, o);
            }
        }
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // The uuid is settled before the analytics event and the save loop, so both use the same
        // value.
        String uuid = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams.get("uuid"));
        if (uuid == null) {
            // No uuid submitted, generate one
            uuid = (String) workflowParamsUuidTaggerPluginFactory.getDescriptorParams(formParams).get("uuid");
            // Written back into the caller's formParams as a one-element String array, so the loop
            // in the private overload stores the generated uuid when "uuid" is among the param
            // names.
            formParams.put("uuid", new String[]{uuid});
        }

        if (analyticsService != null && pluginInfo != null) {
            String userAction = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams.get("userAction"));
            analyticsService.postEvent(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION, new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                    .setWorkflowComponent(pluginInfo.getPluginType())
                    .setParameterWorkflowPluginInfo(pluginInfo)
                    .setUserAction(userAction)
                    .setContextExtensionId(uuid)
                    .build());
        }

        // Only the names from getWorkflowParamNames are copied, so any other form field is dropped
        // here.
        return getDescriptorParams(formParams, getWorkflowParamNames());
    }

    /**
     * A null category makes the overload build "Invalid input for <type> <name>" from the plugin
     * info.
     */
    public void postInvalidInputAnalyticsEvent(Map<String, Object> formParams) {
        // Use the default error category
        postInvalidInputAnalyticsEvent(formParams, null);
    }

    public void postInvalidInputAnalyticsEvent(Map<String, Object> formParams, String errorCategory) {
        if (analyticsService != null && pluginInfo != null) {
            String uuid = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams.get("uuid"));
            String userAction = (String) WorkflowParamsUuidTaggerPluginFactory.getSingleParam(formParams.get("userAction"));
            errorCategory = errorCategory != null ? errorCategory :
                    String.format("Invalid input for %s %s", pluginInfo.getPluginType(), pluginInfo.getPluginName());
            analyticsService.postEvent(AnalyticsEvent.WORKFLOW_EXTENSION_CONFIGURATION_ERROR, new AnalyticsEventInfo.Builder().setCurrentUserAndTimestamp()
                    .setWorkflowComponent(pluginInfo.getPluginType())
                    .setParameterWorkflowPluginInfo(pluginInfo)
                    .setUserAction(userAction)
                    .setContextExtensionId(uuid)
                    .setErrorCategory(errorCategory)
                    .build());
        }
    }

    /**
     * Builds the stored map with one String entry for every name in workflowParams, never leaving
     * a name out.
     */
    private Map<String, ?> getDescriptorParams(final Map<String, Object> formParams, final Collection<String> workflowParams) {
        Map<String, Object> params = new HashMap<>();

        for (String paramName : workflowParams) {
            String value;
            if (isMultipleValues(paramName)) {
                Object o = formParams.get(paramName);
                if (o instanceof String) {
                    value = (String) o;
                } else if (o instanceof String[]) {
                    StringBuilder strbuf = new StringBuilder();
                    for (String s : (String[]) o) {
                        // The separator goes only between items, so {"a","b","c"} becomes
                        // "a@@b@@c" and an empty array becomes "".
                        if (strbuf.length() > 0) strbuf.append("@@");
                        strbuf.append(s);
                    }
                    value = strbuf.toString();
                } else if (o == null) {
                    // A missing multi-valued param is saved as empty rather than skipped; any
                    // other type, such as a List, makes the whole save throw.
                    value = "";
                } else
                    throw new IllegalArgumentException("Form param type " + o.getClass() + " not supported.");
            } else {
                try {
                    // A single param that extractSingleParam rejects with IllegalArgumentException
                    // is stored as an empty string instead of failing the save.
                    value = extractSingleParam(formParams, paramName);
                } catch (IllegalArgumentException iae) {
                    // just put the empty string
                    value = "";
                }
            }
            params.put(paramName, value);
        }

        return params;
    }

}
