/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.List;

import standin.Host;
import standin.JqlMatcher;

/** Searches the issues that the IssueManager holds with JQL (see standin.JqlMatcher); every user sees every issue. */
public class SearchService {

    /** A parsed query, or the errors that kept the text from parsing. */
    public static class ParseResult {

        private final Query query;
        private final MessageSet errors;

        public ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        /** Null when the text did not parse. */
        public Query getQuery() {
            return query;
        }

        public MessageSet getErrors() {
            return errors;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }

    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        MessageSet errors = new MessageSet();
        Query parsed = null;
        try {
            parsed = Host.get(JqlQueryParser.class).parseQuery(query);
        } catch (JqlParseException e) {
            errors.addErrorMessage(e.getMessage());
        }
        return new ParseResult(parsed, errors);
    }

    /** Errors for a missing query, unknown fields or functions and bad dates; empty when the query can run. */
    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        MessageSet messages = new MessageSet();
        if (query == null) {
            messages.addErrorMessage("No query was given.");
            return messages;
        }
        for (String problem : new JqlMatcher(searcher).problems(query.getWhereClause())) {
            messages.addErrorMessage(problem);
        }
        return messages;
    }

    /** The matching issues in key order, at most the pager's max of them; getTotal counts them all. */
    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        List<Issue> found = find(searcher, query);
        int max = pager == null || pager.getMax() < 0 ? found.size() : Math.min(pager.getMax(), found.size());
        return new SearchResults(found.subList(0, max), found.size());
    }

    public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
        return find(searcher, query).size();
    }

    private List<Issue> find(ApplicationUser searcher, Query query) throws SearchException {
        MessageSet messages = validateQuery(searcher, query);
        if (messages.hasAnyErrors()) {
            throw new SearchException(String.join(" ", messages.getErrorMessages()));
        }
        return new JqlMatcher(searcher).search(query.getWhereClause());
    }
}
