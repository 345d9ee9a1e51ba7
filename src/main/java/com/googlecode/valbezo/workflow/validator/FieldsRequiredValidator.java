package com.googlecode.valbezo.workflow.validator;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.fieldsrequired.FieldsRequiredCheck;
import ch.lorlenix.jira.jsu.workflow.check.fieldsrequired.FieldsRequiredPluginFactory;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exposes FieldsRequiredCheck as a validator. The fields required REST resource finds these
 * validators on a transition by this class name.
 */
@Scanned
public class FieldsRequiredValidator extends FieldsRequiredCheck {
    /**
     * I18nHelper, IssueManager and VersionManager come from the host. The qualifier picks the
     * AnalyticsService bean named "analyticsService".
     */
    @Inject
    public FieldsRequiredValidator(@ComponentImport I18nHelper i18nHelper, @ComponentImport IssueManager issueManager,
                                   @ComponentImport VersionManager versionManager, ConditionCheckerFactory conditionCheckerFactory,
                                   FieldCollectionsUtils fieldCollectionsUtils, LicenseService licenseService,
                                   WorkflowHelper workflowHelper, WorkflowUtils workflowUtils,
                                   @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // Positional arguments in the superclass order. The fields required factory's static
        // pluginInfo goes last.
        super(i18nHelper, issueManager, versionManager, conditionCheckerFactory, fieldCollectionsUtils, licenseService,
                workflowHelper, workflowUtils, analyticsService, FieldsRequiredPluginFactory.pluginInfo);
    }
}
