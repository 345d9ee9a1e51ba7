/*
 * Configures the date expression compare check when it runs as a precondition post function
 * instead of as a validator. It builds a DateExpressionComparePluginFactory from the same
 * condition, field and workflow utilities and hands it, with Jira's field, user and constants
 * managers, to AbstractPreconditionPluginFactory. Analytics events are labelled with this class's
 * own plugin info, whose type is "Post function" rather than "Validator".
 */
package ch.lorlenix.jira.jsu.workflow.check.dateexpressioncompare;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory;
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
 * Precondition variant that wraps a DateExpressionComparePluginFactory.
 */
@Scanned
public class DateExpressionComparePreconditionPluginFactory extends AbstractPreconditionPluginFactory<DateExpressionComparePluginFactory> {
    /**
     * Shared label under which this precondition reports analytics events.
     */
    public final static AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo("Post function",
            "Precondition: Date Expression Compare (JSU)");

    /**
     * The field, user and constants managers and the analytics service go only to the superclass.
     * The plugin accessor, license service, condition checker factory and field utilities go only
     * to the wrapped factory. So a new dependency of the wrapped factory has to be added here as a
     * parameter as well.
     */
    @Inject
    public DateExpressionComparePreconditionPluginFactory(@ComponentImport FieldManager fieldManager,
            @ComponentImport UserManager userManager,
            @ComponentImport ConstantsManager constantsManager,
            @ComponentImport PluginAccessor pluginAccessor,
            LicenseService licenseService,
            @Qualifier("analyticsService") AnalyticsService analyticsService,
            ConditionCheckerFactory conditionCheckerFactory,
            FieldCollectionsUtils fieldCollectionsUtils,
            WorkflowUtils workflowUtils) {
        // The wrapped factory is created here rather than injected, and it receives the same
        // utilities as this factory. Its analytics service is null, so only this factory posts
        // events.
        super(fieldManager, userManager, constantsManager, new DateExpressionComparePluginFactory(pluginAccessor,
                conditionCheckerFactory,
                fieldCollectionsUtils,
                workflowUtils,
                licenseService,
                null),
                analyticsService,
                pluginInfo);
    }
}
