/*
 * Runs JQL queries for workflow functions and returns either the matching issues or only their
 * count. It first substitutes values from the current issue into the query text, then has Jira's
 * search service parse and validate it. Both search methods start by refreshing the issue's index
 * entry while the index is held, so the query can match the issue's latest state. An invalid query
 * is logged and gives an empty list or zero rather than an exception. A result larger than the
 * allowed limit makes the whole search fail.
 */
package ch.lorlenix.jira.jsu.util.jql;

import ch.lorlenix.jira.jsu.util.ReIndexer;
import ch.lorlenix.jira.jsu.util.SearchResultsResolver;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class contains the functionality of jql engine, every feature which uses or needs jql should come via this common engine
 *
 */
@Component
public class JqlEngine {
    private static final Logger log = LoggerFactory.getLogger(JqlEngine.class);
    /**
     * Hard ceiling on maxAllowed: any larger requested limit is cut down to this value before
     * searching.
     */
    private static final Integer UPPER_LIMIT_MAX_ALLOWED = 1000;
    /**
     * Limit used when the caller passes no maxAllowed. It is also preset as the limit in the scope
     * function configuration.
     */
    public static final Integer DEFAULT_MAX_ALLOWED = 50;

    private final SearchService searchService;
    private final IssueIndexManager issueIndexManager;
    private final JqlParser jqlParser;
    private final SearchResultsResolver searchResultsResolver;


    @Autowired
    public JqlEngine(@ComponentImport IssueIndexManager issueIndexManager,
                     @ComponentImport SearchService searchService,
                     JqlParser jqlParser,
                     SearchResultsResolver searchResultsResolver) {
        this.issueIndexManager = issueIndexManager;
        this.searchService = searchService;
        this.jqlParser = jqlParser;
        this.searchResultsResolver = searchResultsResolver;
    }

    /**
     * Returns every issue the query matches, or throws WorkflowException when more issues match
     * than maxAllowed, so callers never get a truncated partial list.
     */
    public List<Issue> searchIssues(Issue issue, String jqlQuery, ApplicationUser user, Integer maxAllowed) throws SearchException, WorkflowException {
        // Release a held index so the search sees the current state of the issue
        releaseReIndexAndHoldAgain(issue);

        SearchRequest searchRequest = getJqlSearchRequest(issue, jqlQuery, user);

        if (maxAllowed == null) {
            maxAllowed = DEFAULT_MAX_ALLOWED;
        }

        // Example: a requested limit of 5000 becomes 1000, while 200 passes unchanged.
        if (maxAllowed > UPPER_LIMIT_MAX_ALLOWED) {
            maxAllowed = UPPER_LIMIT_MAX_ALLOWED;
        }

        if (searchRequest != null) {
            // The pager fetches at most maxAllowed issues, but getTotal still reports the full
            // number of matches, which the check below relies on.
            SearchResults searchResults = searchService.search(user, searchRequest.getQuery(), new PagerFilter(maxAllowed));

            // Example: with maxAllowed 50, a total of 50 returns all issues, while 51 throws
            // instead of returning the first 50.
            if (searchResults.getTotal() <= maxAllowed) {
                return searchResultsResolver.getIssues(searchResults);

            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Jql result is greater than max allowed limit " + maxAllowed + ".  Nothing has been processed during this post function.");
                }
                throw new WorkflowException("Jql result is greater than max allowed limit " + maxAllowed + ".  Nothing has been processed during this post function.");
            }
        }
        // Reached when the query failed parsing or validation in getJqlSearchRequest.
        return Collections.emptyList();
    }

    /**
     * Only the total is needed, so the pager asks for a single issue. An invalid query yields 0.
     */
    public int searchIssuesCount(Issue issue, String jqlQuery, ApplicationUser user) throws SearchException {
        // Release a held index so the search sees the current state of the issue
        releaseReIndexAndHoldAgain(issue);

        SearchRequest searchRequest = getJqlSearchRequest(issue, jqlQuery, user);
        int totalIssue = 0;
        if (searchRequest != null) {
            totalIssue = searchService.search(user, searchRequest.getQuery(), new PagerFilter(1)).getTotal();
        }

        return totalIssue;
    }

    /**
     * Acts only while the index is held. It releases and at once re-holds the index, so the index
     * stays held after the call, and then reindexes the issue. Any exception in these steps is
     * swallowed, and the search runs against whatever index state exists.
     */
    public void releaseReIndexAndHoldAgain(Issue issue) {
        try {
            if (issueIndexManager.isHeld()) {
                issueIndexManager.release();
                issueIndexManager.hold();
                ReIndexer.reIndex(issueIndexManager, issue);
            }
        } catch (Exception e) {
            //nothing to do as we ignore the errors
        }

    }

    /**
     * Builds the search request in three steps: issue values are substituted into the text, then
     * Jira parses it, then Jira validates it for the user. Parse or validation errors are logged
     * and return null, while warnings are only logged. A bracket mismatch makes the parser throw
     * IllegalArgumentException, which is not caught here.
     */
    private SearchRequest getJqlSearchRequest(Issue issue, String jqlQuery, ApplicationUser user) {
        String replacedJql = jqlParser.parseAndReplaceFieldsInJql(issue, jqlQuery);
        SearchService.ParseResult parseResult = searchService.parseQuery(user, replacedJql);
        if (!parseResult.isValid()) {
            log.error("Error with JQL query in JSU: " + parseResult.getErrors().getErrorMessages().toString());
            return null;
        }
        SearchRequest searchRequest = new SearchRequest(parseResult.getQuery());
        MessageSet validationMessageSet = searchService.validateQuery(user, searchRequest.getQuery());

        if (validationMessageSet.hasAnyErrors()) {
            log.error("Error with JQL query in JSU: " + validationMessageSet.getErrorMessages().toString());
            return null;
        }

        if (validationMessageSet.hasAnyWarnings()) {
            log.warn("Warning about JQL query in JSU: " + validationMessageSet.getWarningMessages().toString());
        }

        return searchRequest;
    }
}
