/*
 * Makes the linked-status check available from the validator package as a component the container
 * builds. The constructor receives three host services (ConstantsManager, FieldManager,
 * I18nHelper) and seven plugin services. It forwards all ten, in the same order, to
 * LinkedStatusCheck together with LinkedStatusPluginFactory.pluginInfo. It adds no behaviour, so
 * all evaluation of linked issues happens in the superclass.
 */
package ch.lorlenix.jira.jsu.workflow.validator.linkedstatus;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.IssueUtil;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.linkedstatus.LinkedStatusCheck;
import ch.lorlenix.jira.jsu.workflow.check.linkedstatus.LinkedStatusPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class LinkedStatusValidator extends LinkedStatusCheck {
    @Inject
    public LinkedStatusValidator(
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport I18nHelper i18nHelper,
            FieldCollectionsUtils fieldCollectionsUtils,
            LicenseService licenseService,
            LinkedIssueUtil linkedIssueUtil,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            IssueUtil issueUtil,
            @Qualifier("analyticsService") AnalyticsService analyticsService){
        super(constantsManager, fieldManager, i18nHelper, fieldCollectionsUtils, licenseService, linkedIssueUtil,
                workflowHelper, workflowUtils, issueUtil, analyticsService, LinkedStatusPluginFactory.pluginInfo);
    }
}
