/*
 * Registers the JQL precondition with the workflow engine by passing its dependencies, including
 * the JQL engine, to JqlCheck. How the JQL is run and judged belongs wholly to that base class;
 * this class only supplies injection and the precondition's analytics label.
 */
package ch.lorlenix.jira.jsu.workflow.function.jql;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.jql.JqlEngine;
import ch.lorlenix.jira.jsu.workflow.check.jql.JqlCheck;
import ch.lorlenix.jira.jsu.workflow.check.jql.JqlPreconditionPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class executes the preconditions of the JQL module.
 */
@Scanned
public class JqlPreconditionFunction extends JqlCheck {

    /**
     * This class executes the preconditions of the JQL module.
     */
    @Inject
    public JqlPreconditionFunction(
            @ComponentImport I18nHelper i18nHelper,
            ConditionCheckerFactory conditionCheckerFactory,
            FieldCollectionsUtils fieldCollectionsUtils,
            JqlEngine jqlEngine,
            LicenseService licenseService,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // The dependencies are forwarded in the base class's order.
        // JqlPreconditionPluginFactory.pluginInfo comes last, so this function is reported under
        // the same label as its configuration factory.
        super(
                i18nHelper,
                conditionCheckerFactory,
                fieldCollectionsUtils,
                jqlEngine,
                licenseService,
                workflowHelper,
                workflowUtils,
                analyticsService,
                JqlPreconditionPluginFactory.pluginInfo
        );
    }
}
