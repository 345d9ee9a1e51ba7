/*
 * Publishes the clear-field-value post function under this package with the same simple name as
 * its superclass, hence the fully qualified extends clause. The constructor gathers four host
 * services and six plugin services and forwards all ten unchanged. Unlike the conditions, it
 * passes no pluginInfo.
 */
package com.googlecode.valbezo.workflow.function;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class ClearFieldValuePostFunction extends ch.lorlenix.jira.jsu.workflow.function.clearfieldvalue.ClearFieldValuePostFunction {
    /**
     * scopeRestrictionsValidator is typed as this package's
     * ClearFieldValueScopeRestrictionsValidator, so the container injects that specific component
     * and its six restrictions reach the superclass.
     */
    @Inject
    public ClearFieldValuePostFunction(@ComponentImport I18nHelper i18nHelper,
                                       @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                       @ComponentImport UserManager userManager,
                                       @ComponentImport IssueService issueService, WorkflowUtils workflowUtils,
                                       WorkflowHelper workflowHelper,
                                       ScopeResolver scopeResolver,
                                       ClearFieldValueScopeRestrictionsValidator scopeRestrictionsValidator,
                                       LicenseService licenseService,
                                       @Qualifier("analyticsService") AnalyticsService analyticsService){
        // The order matches the parameters one for one, including workflowUtils ahead of
        // workflowHelper.
        super(i18nHelper, jiraAuthenticationContext, userManager, issueService, workflowUtils, workflowHelper,
                scopeResolver, scopeRestrictionsValidator, licenseService, analyticsService);
    }
}
