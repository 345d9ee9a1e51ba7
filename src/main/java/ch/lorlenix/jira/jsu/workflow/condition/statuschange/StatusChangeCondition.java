/*
 * Defines the status-change workflow condition as a thin subclass of StatusChangeCheck. All
 * checking behaviour comes from that superclass. The constructor only forwards the injected
 * services, together with the analytics plugin info published by
 * StatusChangeConditionPluginFactory, so that events from this condition are reported under that
 * factory's label.
 */
package ch.lorlenix.jira.jsu.workflow.condition.statuschange;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.statuschange.StatusChangeCheck;
import ch.lorlenix.jira.jsu.workflow.check.statuschange.StatusChangeConditionPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class StatusChangeCondition extends StatusChangeCheck {

    @Inject
    public StatusChangeCondition(@ComponentImport I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils,
                                 LicenseService licenseService, WorkflowHelper workflowHelper,
                                 WorkflowUtils workflowUtils, @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService,
                StatusChangeConditionPluginFactory.pluginInfo);
    }

}
