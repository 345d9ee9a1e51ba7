/*
 * Builds the configuration factory for the precondition form of the Windows date check. The
 * constructor creates a plain WindowsDatePluginFactory and hands it, with the field, user and
 * constants managers, the analytics service and this class's plugin info, to
 * AbstractPreconditionPluginFactory. The inner factory holds the settings logic, and this class
 * adds only the wiring and the analytics label.
 */
package ch.lorlenix.jira.jsu.workflow.check.windowsdate;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Precondition variant that wraps a WindowsDatePluginFactory.
 */
@Scanned
public class WindowsDatePreconditionPluginFactory extends AbstractPreconditionPluginFactory<WindowsDatePluginFactory> {
    /**
     * Public and static so other code can report under the same category and name. It is passed to
     * the base class as this precondition's analytics label.
     */
    public final static AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function",
            "Precondition: Windows Date (JSU)");

    @Inject
    public WindowsDatePreconditionPluginFactory(@ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService,
            FieldCollectionsUtils fieldCollectionsUtils,
            WorkflowUtils workflowUtils) {
        // The wrapped factory is created here rather than injected, and it receives the same
        // utilities as this factory. Its analytics service is null, so only this factory posts
        // events.
        super(fieldManager, userManager, constantsManager, new WindowsDatePluginFactory(pluginAccessor,
                fieldCollectionsUtils,
                workflowUtils,
                licenseService,
                null),
                analyticsService,
                pluginInfo);
    }
}
