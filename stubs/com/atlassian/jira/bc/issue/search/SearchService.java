/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/** Searching with JQL is not there yet in the stand-in host. */
public class SearchService {

    /** A parsed query, or the errors that kept the text from parsing. */
    public static class ParseResult {

        private final Query query;
        private final MessageSet errors;

        public ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }
    }

    public ParseResult parseQuery(ApplicationUser searcher, String query) {
        throw new UnsupportedOperationException("parsing JQL is not there yet in the stand-in host");
    }

    public MessageSet validateQuery(ApplicationUser searcher, Query query) {
        throw new UnsupportedOperationException("validating JQL is not there yet in the stand-in host");
    }

    public SearchResults search(ApplicationUser searcher, Query query, PagerFilter pager) throws SearchException {
        throw new UnsupportedOperationException("searching with JQL is not there yet in the stand-in host");
    }

    public long searchCount(ApplicationUser searcher, Query query) throws SearchException {
        throw new UnsupportedOperationException("searching with JQL is not there yet in the stand-in host");
    }
}
