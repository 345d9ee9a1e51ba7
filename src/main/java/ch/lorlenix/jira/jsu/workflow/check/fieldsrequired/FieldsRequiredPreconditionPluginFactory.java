package ch.lorlenix.jira.jsu.workflow.check.fieldsrequired;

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
 * Precondition post-function variant of the fields required validator, wrapping a
 * FieldsRequiredPluginFactory for its configuration screens.
 */
@Scanned
public class FieldsRequiredPreconditionPluginFactory extends AbstractPreconditionPluginFactory<FieldsRequiredPluginFactory> {

    public static final AnalyticsPluginInfo pluginInfo =
            new AnalyticsPluginInfo("Post function", "Precondition: Fields Required (JSU)");

    @Inject
    public FieldsRequiredPreconditionPluginFactory(
            @ComponentImport final FieldManager fieldManager,
            @ComponentImport final UserManager userManager,
            @ComponentImport final ConstantsManager constantsManager,
            @ComponentImport final PluginAccessor pluginAccessor,
            final LicenseService licenseService,
            @Qualifier("analyticsService") final AnalyticsService analyticsService,
            final FieldCollectionsUtils fieldCollectionsUtils,
            final WorkflowUtils workflowUtils) {

        // The wrapped factory is created here and shares the injected utilities, but gets null as
        // its analytics service. The injected service and this class's plugin info go to the
        // wrapper instead.
        super(fieldManager, userManager, constantsManager,
                new FieldsRequiredPluginFactory(pluginAccessor, fieldCollectionsUtils, workflowUtils, licenseService, null),
                analyticsService,
                pluginInfo);
    }
}
