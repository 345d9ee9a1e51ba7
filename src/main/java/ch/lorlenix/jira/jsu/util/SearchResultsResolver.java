/*
 * Reads the issue list from a SearchResults object through reflection, using whichever of
 * getResults or getIssues that class declares at runtime. The method is looked up once in the
 * constructor and reused by each getIssues call.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class SearchResultsResolver {
    private static final Logger LOG = LoggerFactory.getLogger(SearchResultsResolver.class);

    private Method getResultsMethod;

    public SearchResultsResolver(){
        try {
            // getDeclaredMethod looks only at methods declared on SearchResults itself, not at
            // inherited ones.
            getResultsMethod = SearchResults.class.getDeclaredMethod("getResults");
        } catch (NoSuchMethodException e) {
            try {
                getResultsMethod = SearchResults.class.getDeclaredMethod("getIssues");
            } catch (NoSuchMethodException nsme){
                LOG.error("unable to initialise method for SearchResults!!!", nsme);
            }
        }
    }

    public List<Issue> getIssues(SearchResults searchResults) {
        try {
            // The cast to List<Issue> is unchecked; failures raised by the reflective call come
            // back as IllegalStateException.
            return (List<Issue>) getResultsMethod.invoke(searchResults);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Failed to retrieve issues from SearchResults!", e);
        }
    }
}
