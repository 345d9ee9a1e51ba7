package com.googlecode.valbezo.workflow.validator;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.windowsdate.WindowsDateCheck;
import ch.lorlenix.jira.jsu.workflow.check.windowsdate.WindowsDatePluginFactory;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exposes WindowsDateCheck as a validator. Only the constructor wiring lives here.
 */
@Scanned
public class WindowsDateValidator extends WindowsDateCheck {
    /**
     * ApplicationProperties and I18nHelper come from the host. The qualifier picks the
     * AnalyticsService bean named "analyticsService".
     */
    @Inject
    public WindowsDateValidator(@ComponentImport ApplicationProperties applicationProperties, @ComponentImport I18nHelper i18nHelper,
                                FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService, WorkflowHelper workflowHelper,
                                WorkflowUtils workflowUtils,
                                @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Positional arguments in the superclass order. The windows date factory's static
        // pluginInfo goes last.
        super(applicationProperties, i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils,
                analyticsService, WindowsDatePluginFactory.pluginInfo);
    }
}
