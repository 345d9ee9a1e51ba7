/*
 * Reuses the date-window check from WindowsDateCheck as its own component and adds no methods. Its
 * only difference from the superclass is the analytics plugin info passed up, taken from
 * WindowsDatePreconditionPluginFactory, so all date handling comes from the class it extends.
 */
package ch.lorlenix.jira.jsu.workflow.function.windowsdate;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.windowsdate.WindowsDateCheck;
import ch.lorlenix.jira.jsu.workflow.check.windowsdate.WindowsDatePreconditionPluginFactory;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Lets the Atlassian Spring Scanner register the class so that this constructor can be injected.
 */
@Scanned
public class WindowsDatePreconditionFunction extends WindowsDateCheck {

    @Inject
    public WindowsDatePreconditionFunction(@ComponentImport ApplicationProperties applicationProperties,
                                           @ComponentImport I18nHelper i18nHelper,
                                           FieldCollectionsUtils fieldCollectionsUtils,
                                           LicenseService licenseService,
                                           WorkflowHelper workflowHelper,
                                           WorkflowUtils workflowUtils,
                                           @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Forwarded in declared order, with the precondition factory's static pluginInfo appended.
        super(applicationProperties, i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, WindowsDatePreconditionPluginFactory.pluginInfo);
    }
}
