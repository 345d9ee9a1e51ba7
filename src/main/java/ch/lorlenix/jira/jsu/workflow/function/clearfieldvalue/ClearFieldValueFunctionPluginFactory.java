/*
 * Prepares the Velocity parameters for the input, view and edit screens of the clear-field-value
 * post function, and turns submitted form values back into descriptor arguments. Chosen fields are
 * stored under "field", "field2", "field3" and so on. getConfigFromArgs reads them back in that
 * order until the first gap. Three helper factories (precondition, scope and run-as-user) are
 * created here and called after the base class in every screen method and in getDescriptorParams,
 * each adding its own parameters to the same map.
 */
package ch.lorlenix.jira.jsu.workflow.function.clearfieldvalue;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.runasuser.RunAsUserWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class ClearFieldValueFunctionPluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements WorkflowPluginFunctionFactory {

    /**
     * "field" is both the form-row prefix ("field1", "field2", ...) and the stored key of the
     * first row.
     */
    public static final String FIELD = "field";
    public static final String SELECTED_FIELD = "selectedField";
    public static final String FIELD_LIST = "fieldList";
    public static final String CURRENT_CLEAR_FIELDS = "currentClearFields";

    /**
     * This label is handed to the superclass, and the two condition classes above use their own
     * factories' labels the same way.
     */
    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Clear Field Value (JSU)");
    private final FieldCollectionsUtils fieldCollectionsUtils;

    private final PreconditionAwareFunctionPluginFactory preconditionAwareFunctionPluginFactory;
    private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
    private final RunAsUserWorkflowPluginFactory runAsUserWorkflowPluginFactory;

    @Inject
    public ClearFieldValueFunctionPluginFactory(
            @ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            FieldCollectionsUtils fieldCollectionsUtils,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        // The helpers are built here from the injected managers rather than injected themselves,
        // so each factory owns its own instances.
        this.preconditionAwareFunctionPluginFactory = new PreconditionAwareFunctionPluginFactory(fieldManager, userManager, constantsManager);
        this.scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(fieldManager, userManager, constantsManager, true);
        this.runAsUserWorkflowPluginFactory = new RunAsUserWorkflowPluginFactory(fieldManager, userManager, constantsManager);
    }

    /**
     * The input screen gets only the list of selectable fields, because no descriptor exists yet
     * to supply a current selection.
     */
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        getVelocityParams(velocityParams);

        preconditionAwareFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        scopeFunctionPluginFactory.getVelocityParamsForInput(velocityParams);
        runAsUserWorkflowPluginFactory.getVelocityParamsForInput(velocityParams);
    }

    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));

        preconditionAwareFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    @SuppressWarnings("unchecked")
    public void getVelocityParamsForEdit(Map velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));

        preconditionAwareFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
        runAsUserWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    /**
     * Fields that share a display name are renamed by DistinctFieldNames, so the dropdown entries
     * can be told apart.
     */
    private void getVelocityParams(Map<String, Object> velocityParams) {
        List<Field> fields = fieldCollectionsUtils.getAllClearableFields();

        velocityParams.put(FIELD_LIST, DistinctFieldNames.renameFieldsWithSameName(fields));
    }

    @SuppressWarnings("unchecked")
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        // View and edit also need the full field list, so the list is rebuilt before the saved
        // selection is added.
        getVelocityParams(velocityParams);

        final List<String> clearFields = getConfigFromArgs(args);

        velocityParams.put(CURRENT_CLEAR_FIELDS, clearFields);
    }

    /**
     * Reading stops at the first key that is missing or empty. For example, args {field=a,
     * field2=b, field4=d} gives [a, b], because field3 is absent. An args map with no "field"
     * entry gives an empty list.
     */
    public static List<String> getConfigFromArgs(Map<String, String> args) {
        final List<String> clearFields = new LinkedList<String>();

        for (int i = 1; args.containsKey(getFieldId(i)) && !"".equals(args.get(getFieldId(i))); i++) {
            clearFields.add(args.get(getFieldId(i)));
        }

        return clearFields;
    }

    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        // The base parameters are copied into a new HashMap, so the helpers' entries can be added
        // to it.
        Map<String, Object> params = new HashMap<String, Object>(super.getDescriptorParams(formParams));

        try {
            // Skipped (null) form rows are left out, so the stored ids stay consecutive
            int j = 1;
            // Form rows are read as "field1", "field2", ... until the first absent key. For
            // example, field1=x, field2 skipped (null), field3=y gives field=x and field2=y.
            for (int i = 1; formParams.containsKey(FIELD + i); i++) {
                String src = extractSingleParam(formParams, FIELD + i);

                if (src != null) {
                    params.put(getFieldId(j), src);
                    j++;
                }
            }

            params.putAll(preconditionAwareFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(scopeFunctionPluginFactory.getDescriptorParams(formParams));
            params.putAll(runAsUserWorkflowPluginFactory.getDescriptorParams(formParams));
        } catch (IllegalArgumentException iae) {
            postInvalidInputAnalyticsEvent(formParams);
        }

        return params;
    }

    // The first row is stored as "field", later rows as "field2", "field3", ...
    private static String getFieldId(int rowIndex) {
        // Any index of 1 or less, including 0 or a negative number, maps to the bare key "field".
        return FIELD + (rowIndex > 1 ? rowIndex : "");
    }
}
