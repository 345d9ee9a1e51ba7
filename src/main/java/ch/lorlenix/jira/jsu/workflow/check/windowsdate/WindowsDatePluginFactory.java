package ch.lorlenix.jira.jsu.workflow.check.windowsdate;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.customerrormessage.CustomErrorMessageWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.check.datecompare.DateComparePluginFactory;

import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Configuration factory for the windows date validator. It fills the Velocity pages and turns the
 * submitted form into the descriptor args date1Selected, date2Selected and windowsDays that
 * WindowsDateCheck reads, plus the optional custom error message.
 */
@Scanned
public class WindowsDatePluginFactory extends AbstractDescriptorJsuWorkflowPluginFactory implements
        WorkflowPluginValidatorFactory {

    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Validator", "Windows Date (JSU)");

    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final WorkflowUtils workflowUtils;
    private final CustomErrorMessageWorkflowPluginFactory customErrorMessageWorkflowPluginFactory;

    /**
     * WindowsDatePreconditionPluginFactory builds this class with new and passes null as the
     * analytics service.
     */
    @Inject
    public WindowsDatePluginFactory(@ComponentImport PluginAccessor pluginAccessor,
            FieldCollectionsUtils fieldCollectionsUtils,
            WorkflowUtils workflowUtils,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(licenseService, pluginAccessor, analyticsService, pluginInfo);
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.workflowUtils = workflowUtils;
        // Built per instance rather than injected.
        this.customErrorMessageWorkflowPluginFactory = new CustomErrorMessageWorkflowPluginFactory();
    }

    @Override
    public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        super.getVelocityParamsForInput(velocityParams);

        getVelocityParams(velocityParams);
    }

    @Override
    public void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForEdit(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        customErrorMessageWorkflowPluginFactory.getVelocityParamsForEdit(velocityParams, descriptor);
    }

    @Override
    public void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        super.getVelocityParamsForView(velocityParams, descriptor);

        getVelocityParamsFromDescriptorArgs(velocityParams, getDescriptorArgs(descriptor));
        customErrorMessageWorkflowPluginFactory.getVelocityParamsForView(velocityParams, descriptor);
    }

    /**
     * The select list, needed on input, edit and view alike.
     */
    private void getVelocityParams(Map<String, Object> velocityParams) {
        velocityParams.put("val-dateFieldsList", DateComparePluginFactory.getDateFields(fieldCollectionsUtils));
    }

    /**
     * Saved field ids are resolved to their fields. A field that cannot be found gives an error
     * message, but the other values are still put.
     */
    private void getVelocityParamsFromDescriptorArgs(Map<String, Object> velocityParams, Map<String, String> args) {
        getVelocityParams(velocityParams);

        String date1 = args.get(WindowsDateCheck.DATE1_SELECTED);
        String date2 = args.get(WindowsDateCheck.DATE2_SELECTED);
        Field field1 = workflowUtils.getFieldFromKey(date1);
        Field field2 = workflowUtils.getFieldFromKey(date2);

        if (field1 == null || field2 == null) {
            velocityParams.put("val-errorMessage", "Unable to find field with ids [" + date1 + "] and [" + date2 + "]");
        }

        velocityParams.put("val-date1Selected", field1);
        velocityParams.put("val-date2Selected", field2);
        velocityParams.put("val-windowsDays", args.get(WindowsDateCheck.WINDOWS_DAYS));
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        Map<String, Object> params = new HashMap<>(super.getDescriptorParams(formParams));

        // All values are extracted and the number of days is checked before any is put. If either
        // fails, none of the check args is stored and only an analytics event is posted.
        try {
            String date1 = extractSingleParam(formParams, WindowsDateCheck.DATE1_SELECTED);
            String date2 = extractSingleParam(formParams, WindowsDateCheck.DATE2_SELECTED);
            String windowsDays = StringUtils.trimToEmpty(extractSingleParam(formParams, WindowsDateCheck.WINDOWS_DAYS));
            // NumberFormatException is an IllegalArgumentException.
            if (Integer.parseInt(windowsDays) < 0) {
                throw new IllegalArgumentException("The number of days must not be negative: " + windowsDays);
            }

            params.put(WindowsDateCheck.DATE1_SELECTED, date1);
            params.put(WindowsDateCheck.DATE2_SELECTED, date2);
            params.put(WindowsDateCheck.WINDOWS_DAYS, windowsDays);
        } catch (IllegalArgumentException iae) {
            postInvalidInputAnalyticsEvent(formParams);
        }

        // Added on every path, including after invalid input.
        params.putAll(customErrorMessageWorkflowPluginFactory.getDescriptorParams(formParams));

        return params;
    }
}
