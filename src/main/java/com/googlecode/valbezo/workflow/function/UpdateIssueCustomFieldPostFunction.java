/*
 * Publishes the update-issue-custom-field post function under this package with the same simple
 * name as its superclass, which is why the extends clause is fully qualified. The container builds
 * it from six host services and ten plugin services. The constructor forwards all sixteen, in
 * order, without adding behaviour.
 */
package com.googlecode.valbezo.workflow.function;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.JsdService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.MacroParser;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.FieldValueConcatenator;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeResolver;
import ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield.UpdateIssueCustomFieldScopeRestrictionsValidator;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateIssueCustomFieldPostFunction extends ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield.UpdateIssueCustomFieldPostFunction {

    @Autowired
    public UpdateIssueCustomFieldPostFunction(@ComponentImport ApplicationProperties applicationProperties,
                                              @ComponentImport CommentManager commentManager,
                                              @ComponentImport I18nHelper i18nHelper,
                                              @ComponentImport IssueService issueService,
                                              @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
                                              @ComponentImport UserManager userManager,
                                              FieldTypeConverter fieldTypeConverter,
                                              FieldValueConcatenator fieldValueConcatenator,
                                              LicenseService licenseService,
                                              ScopeResolver scopeResolver,
                                              UpdateIssueCustomFieldScopeRestrictionsValidator scopeRestrictionsValidator,
                                              WorkflowHelper workflowHelper,
                                              WorkflowUtils workflowUtils,
                                              JsdService jsdService,
                                              MacroParser macroParser,
                                              @Qualifier("analyticsService") AnalyticsService analyticsService) {
        // The sixteen arguments are positional and must follow the superclass constructor's order.
        // Any dependency added there needs a matching parameter here, because the container sees
        // only this constructor.
        super(applicationProperties, commentManager, i18nHelper, issueService, jiraAuthenticationContext, userManager, fieldTypeConverter,
                fieldValueConcatenator, licenseService, scopeResolver, scopeRestrictionsValidator, workflowHelper, workflowUtils, jsdService,
                macroParser, analyticsService);
    }
}
