/*
 * Registers the linked-status precondition with the workflow engine by passing Jira's constants
 * and field managers and the add-on's issue and linked-issue helpers to LinkedStatusCheck. No
 * evaluation happens here. Whether linked issues pass is decided by that base class, and this
 * class only fixes which analytics label applies.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedstatus;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.IssueUtil;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.linkedstatus.LinkedStatusCheck;
import ch.lorlenix.jira.jsu.workflow.check.linkedstatus.LinkedStatusPreconditionPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class executes the preconditions of the linked status module.
 */
@Scanned
public class LinkedStatusPreconditionFunction extends LinkedStatusCheck {

    /**
     * This class executes the preconditions of the linked status module.
     */
    @Inject
    public LinkedStatusPreconditionFunction(
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport FieldManager fieldManager,
            @ComponentImport I18nHelper i18nHelper,
            FieldCollectionsUtils fieldCollectionsUtils,
            LicenseService licenseService,
            LinkedIssueUtil linkedIssueUtil,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            IssueUtil issueUtil,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // The eleven arguments must match the base constructor's order, since several share no
        // type checks beyond their classes. LinkedStatusPreconditionPluginFactory.pluginInfo ties
        // this function's analytics to the precondition factory rather than to any other user of
        // LinkedStatusCheck.
        super(
                constantsManager,
                fieldManager,
                i18nHelper,
                fieldCollectionsUtils,
                licenseService,
                linkedIssueUtil,
                workflowHelper,
                workflowUtils,
                issueUtil,
                analyticsService,
                LinkedStatusPreconditionPluginFactory.pluginInfo
        );
    }

}
