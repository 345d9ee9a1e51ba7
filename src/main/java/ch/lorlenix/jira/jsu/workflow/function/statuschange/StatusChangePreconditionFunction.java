/*
 * Registers the status change check as an injectable precondition function. The constructor takes
 * the check's dependencies and passes them on to StatusChangeCheck, together with the pluginInfo
 * of the precondition configuration factory, so the shared check runs as a precondition.
 */
package ch.lorlenix.jira.jsu.workflow.function.statuschange;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.statuschange.StatusChangeCheck;
import ch.lorlenix.jira.jsu.workflow.check.statuschange.StatusChangePreconditionPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Precondition flavour of StatusChangeCheck. The check is inherited unchanged, and this class
 * binds it to the precondition plugin info.
 */
@Scanned
public class StatusChangePreconditionFunction extends StatusChangeCheck {

    /**
     * The I18nHelper is imported from the host, and the qualifier selects the AnalyticsService
     * bean named "analyticsService".
     */
    @Inject
    public StatusChangePreconditionFunction(@ComponentImport I18nHelper i18nHelper,
                                            FieldCollectionsUtils fieldCollectionsUtils,
                                            LicenseService licenseService,
                                            WorkflowHelper workflowHelper,
                                            WorkflowUtils workflowUtils,
                                            @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // The arguments are positional and must follow the StatusChangeCheck constructor order.
        // The pluginInfo is read from StatusChangePreconditionPluginFactory, so this function and
        // its configuration factory report under one label.
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService, StatusChangePreconditionPluginFactory.pluginInfo);
    }
}
