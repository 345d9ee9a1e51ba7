/*
 * Defines the user-is-in-any-users workflow condition as a subclass of UserIsInAnyUsersCheck that
 * adds no behaviour. Its constructor passes its services, plus the plugin info from
 * UserIsInAnyUsersPluginFactory, up to the check, which does the actual evaluation.
 */
package ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyusers.UserIsInAnyUsersCheck;
import ch.lorlenix.jira.jsu.workflow.check.userisinanyusers.UserIsInAnyUsersPluginFactory;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class UserIsInAnyUsersCondition extends UserIsInAnyUsersCheck {

    public UserIsInAnyUsersCondition(I18nHelper i18nHelper, FieldCollectionsUtils fieldCollectionsUtils,
                                     LicenseService licenseService, WorkflowHelper workflowHelper,
                                     WorkflowUtils workflowUtils, @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(i18nHelper, fieldCollectionsUtils, licenseService, workflowHelper, workflowUtils, analyticsService,
                UserIsInAnyUsersPluginFactory.pluginInfo);
    }

}
