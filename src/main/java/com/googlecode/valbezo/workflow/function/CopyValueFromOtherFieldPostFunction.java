/*
 * Publishes the copy-value-from-other-field post function under this package with the same simple
 * name as its superclass, hence the fully qualified extends clause. Its constructor forwards three
 * host services and five plugin services, in the same order, and adds no behaviour.
 */
package com.googlecode.valbezo.workflow.function;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield.CopyValueFromOtherFieldScopeRestrictionsValidator;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;

@Scanned
public class CopyValueFromOtherFieldPostFunction extends ch.lorlenix.jira.jsu.workflow.function.copyvaluefromotherfield.CopyValueFromOtherFieldPostFunction {

    /**
     * The scope restrictions validator comes from the superclass's own package, not from a local
     * subclass as with the clear-field post function. No I18nHelper or pluginInfo is passed.
     */
    @Inject
    public CopyValueFromOtherFieldPostFunction(@ComponentImport IssueService issueService,
                                               @ComponentImport JiraAuthenticationContext jiraAuthenticationContext, @ComponentImport UserManager userManager,
                                               LicenseService licenseService, FieldsCopier fieldsCopier, ScopeResolver scopeResolver,
                                               CopyValueFromOtherFieldScopeRestrictionsValidator scopeRestrictionsValidator,
                                               @Qualifier("analyticsService") AnalyticsService analyticsService) {
        super(issueService, jiraAuthenticationContext, userManager, licenseService, fieldsCopier, scopeResolver, scopeRestrictionsValidator, analyticsService);
    }
}
