/*
 * Wires the fields-required precondition into the workflow engine by handing Jira components and
 * the add-on's own helpers to FieldsRequiredCheck. It adds no logic of its own, so how the
 * precondition is evaluated is decided entirely by that base class. The only thing that sets it
 * apart from other users of the same check is the analytics label it passes.
 */
package ch.lorlenix.jira.jsu.workflow.function.fieldsrequired;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.fieldsrequired.FieldsRequiredCheck;
import ch.lorlenix.jira.jsu.workflow.check.fieldsrequired.FieldsRequiredPreconditionPluginFactory;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class executes the preconditions of the fields required module.
 */
@Scanned
public class FieldsRequiredPreconditionFunction extends FieldsRequiredCheck {

    /**
     * This class executes the preconditions of the fields required module.
     */
    @Inject
    public FieldsRequiredPreconditionFunction(
            @ComponentImport I18nHelper i18nHelper,
            @ComponentImport IssueManager issueManager,
            @ComponentImport VersionManager versionManager,
            ConditionCheckerFactory conditionCheckerFactory,
            FieldCollectionsUtils fieldCollectionsUtils,
            LicenseService licenseService,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // The dependencies go to the base class unchanged and in the same order. The last argument
        // is the precondition factory's static pluginInfo, so this function is reported under the
        // same analytics label as the factory that configures it.
        super(
                i18nHelper,
                issueManager,
                versionManager,
                conditionCheckerFactory,
                fieldCollectionsUtils,
                licenseService,
                workflowHelper,
                workflowUtils,
                analyticsService,
                FieldsRequiredPreconditionPluginFactory.pluginInfo
        );
    }
}
