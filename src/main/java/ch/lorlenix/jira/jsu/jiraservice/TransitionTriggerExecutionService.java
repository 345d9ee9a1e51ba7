/*
 * Moves every issue matched by a JQL query to a target status, acting as a named user. execute
 * resolves the user, parses and runs the query without a result limit, and hands each issue to
 * triggerTransition, which fires a transition only when exactly one available action is returned
 * for the status. The logged-in user is swapped for each transition and restored afterwards.
 * TransitionTriggerService loads this class through the plugin's class loader and calls execute
 * reflectively.
 */
package ch.lorlenix.jira.jsu.jiraservice;

import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.SearchResultsResolver;
import ch.lorlenix.jira.jsu.util.TriggerTransitionException;
import ch.lorlenix.jira.jsu.util.WorkflowHelper;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported as a service under this name so an instance can be looked up by type from outside the
 * plugin, as TransitionTriggerService does.
 */
@ExportAsService
@Named("transitionTriggerExecutionService")
public class TransitionTriggerExecutionService
{
    private static final Logger LOG = LoggerFactory.getLogger(TransitionTriggerExecutionService.class);

    private final IssueService issueService;
    private final UserManager userManager;
    private final SearchService searchService;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final WorkflowHelper workflowHelper;
    private final SearchResultsResolver searchResultsResolver;

    /**
     * Host components are imported with ComponentImport; WorkflowHelper and SearchResultsResolver
     * come from this plugin itself.
     */
    @Inject
    public TransitionTriggerExecutionService(
        @ComponentImport IssueService issueService,
        @ComponentImport UserManager userManager,
        @ComponentImport SearchService searchService,
        @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
        WorkflowHelper workflowHelper,
        SearchResultsResolver searchResultsResolver
    ){
        this.issueService = issueService;
        this.userManager = userManager;
        this.searchService = searchService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.workflowHelper = workflowHelper;
        this.searchResultsResolver = searchResultsResolver;
    }

    /**
     * Method to be executed by user-instance of JIRA.
     * Ensures having executing this service with plugin-instance of JIRA.
     *
     * @param userName - user to be used for executing command.
     * @param jql - search criteria.
     * @param targetStatus - status where issue should be  transitioned to.
     */
    @SuppressWarnings("unused") // this method will be executed by user using reflection...
    public void execute(String userName, String jql, String targetStatus)
    {
        // execute is found by name and three String parameters through reflection, so renaming it
        // or changing its signature breaks the scheduled service at run time; an unknown user name
        // ends the run with only an error log.
        ApplicationUser user = userManager.getUserByName(userName);
        if (user == null)
        {
            LOG.error("execution user '" + userName + "' does not exists! Unable to do anything!");
            return;
        }

        // The query is parsed with the execution user's permissions; an invalid query is logged
        // and nothing is searched.
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (parseResult.isValid()) {
            SearchRequest searchRequest = new SearchRequest(parseResult.getQuery());

            try {
                // The unlimited pager loads all matching issues at once, whatever their count.
                final SearchResults searchResults = searchService.search(user, searchRequest.getQuery(), PagerFilter.getUnlimitedFilter());

                List<Issue> issues = searchResultsResolver.getIssues(searchResults);
                for (final Issue issue : issues) {
                    // Only TriggerTransitionException is caught per issue; any other exception
                    // leaves the loop and is logged by the catch below, skipping the remaining
                    // issues.
                    triggerTransition(issue, user, targetStatus);
                }
            } catch (Exception e) {
                LOG.warn("Failed to execute search '" + jql + "': " + e.getMessage(), e);
            }
        } else {
            LOG.warn("Invalid JQL qurey '" + jql + "'.");
        }
    }

    private void triggerTransition(final Issue issue, final ApplicationUser user, final String targetStatus) {
        // Collects the action ids the helper returns for this issue, user and target status; their
        // count decides what happens.
        int[] actionIds = workflowHelper.getAvailableWorkflowActionsWithResult(issue, user, targetStatus);

        switch(actionIds.length) {
            case 0:
                if (LOG.isDebugEnabled()) {
                    LOG.debug("No matching transition found for " + issue.getKey());
                }
                break;
            case 1:
                // The previous user is saved so the finally block can restore it even when the
                // transition throws, leaving the context unchanged for the caller.
                ApplicationUser userBefore = jiraAuthenticationContext.getLoggedInUser();

                try {
                    // Makes the execution user current so code relying on the authentication
                    // context acts on that user's behalf.
                    jiraAuthenticationContext.setLoggedInUser(user);

                    MutableIssue mutableIssue = IssueUtils.makeIssueMutable(issueService, issue, user);
                    Map<String, Object> fieldParams = workflowHelper.getFieldParamsFromIssue(mutableIssue, user, actionIds[0], null);
                    workflowHelper.triggerTransition(mutableIssue, user, actionIds[0], fieldParams);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Successfully triggered transition " + actionIds[0] + " on issue " + issue.getKey());
                    }
                } catch (TriggerTransitionException tte) {
                    LOG.error(tte.getMessage());
                } finally {
                    jiraAuthenticationContext.setLoggedInUser(userBefore);
                }
                break;
            default:
                LOG.warn("Found several transitions for issue " + issue.getKey() + ". Because it is not " +
                        "clear what to do now, NO transition will be triggered at all.");
                break;
        }
    }
}
