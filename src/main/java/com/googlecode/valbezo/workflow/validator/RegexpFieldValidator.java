/*
 * Marked @Scanned so the Atlassian Spring scanner picks it up as a component. Its injected
 * constructor passes every dependency, as received, to RegexpFieldCheck. All validation logic is
 * inherited from that check, so if the superclass constructor's parameter order changes, the super
 * call here must change with it.
 */
package com.googlecode.valbezo.workflow.validator;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldCheck;
import ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exposes RegexpFieldCheck as a validator, adding only wiring and the regular expression plugin
 * info.
 */
@Scanned
public class RegexpFieldValidator extends RegexpFieldCheck {
    @Inject
    public RegexpFieldValidator(@ComponentImport I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils,
                                FieldTypeConverter fieldTypeConverter, LicenseService licenseService, WorkflowHelper workflowHelper,
                                WorkflowUtils workflowUtils,
                                @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Positional arguments in the superclass order. The regular expression factory's static
        // pluginInfo goes last.
        super(i18nHelper, fieldCollectionsUtils, fieldTypeConverter, licenseService, workflowHelper, workflowUtils,
                analyticsService, RegexpFieldPluginFactory.pluginInfo);
    }
}
