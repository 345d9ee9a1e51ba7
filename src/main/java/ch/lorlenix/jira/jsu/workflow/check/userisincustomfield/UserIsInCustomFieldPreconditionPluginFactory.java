/*
 * Offers the User Is In Custom Field condition as a precondition post function by wrapping a
 * UserIsInCustomFieldPluginFactory built in its constructor. The field collection and workflow
 * helpers injected here are passed only to that wrapped factory, together with the plugin accessor
 * and license service, while the field, user and constants managers go to the generic precondition
 * superclass.
 */
package ch.lorlenix.jira.jsu.workflow.check.userisincustomfield;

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

@Scanned
public class UserIsInCustomFieldPreconditionPluginFactory extends AbstractPreconditionPluginFactory<UserIsInCustomFieldPluginFactory>
{
    /**
     * Label under which analytics for this precondition are reported, passed to the superclass.
     */
    public static final AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function", "Precondition: User Is In Custom Field (JSU)");

    @Inject
    public UserIsInCustomFieldPreconditionPluginFactory(@ComponentImport FieldManager fieldManager, @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager, @ComponentImport PluginAccessor pluginAccessor, LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService, FieldCollectionsUtils fieldCollectionsUtils, WorkflowUtils workflowUtils)
    {
        // The wrapped factory receives null as its last constructor argument; the injected
        // analytics service is given only to the superclass.
        super(fieldManager, userManager, constantsManager,
                new UserIsInCustomFieldPluginFactory(pluginAccessor, fieldCollectionsUtils, workflowUtils, licenseService, null), analyticsService, pluginInfo);
    }
}
