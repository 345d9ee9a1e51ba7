package ch.lorlenix.jira.jsu.workflow.function.regexpfield;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldCheck;
import ch.lorlenix.jira.jsu.workflow.check.regexpfield.RegexpFieldPreconditionPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This class executes the preconditions of the regular expression module.
 */
@Scanned
public class RegexpFieldPreconditionFunction extends RegexpFieldCheck {

    /**
     * This class executes the preconditions of the regular expression module.
     */
    @Inject
    public RegexpFieldPreconditionFunction(
            @ComponentImport I18nHelper i18nHelper,
            FieldCollectionsUtils fieldCollectionsUtils,
            FieldTypeConverter fieldTypeConverter,
            LicenseService licenseService,
            WorkflowHelper workflowHelper,
            WorkflowUtils workflowUtils,
            @Qualifier("analyticsService") AnalyticsService analyticsService
    ) {
        // The shared RegexpFieldCheck logic runs here as a precondition, with analytics reported
        // under RegexpFieldPreconditionPluginFactory.pluginInfo. The arguments must follow the
        // RegexpFieldCheck constructor order.
        super(
                i18nHelper,
                fieldCollectionsUtils,
                fieldTypeConverter,
                licenseService,
                workflowHelper,
                workflowUtils,
                analyticsService,
                RegexpFieldPreconditionPluginFactory.pluginInfo
        );
    }
}
