package ch.lorlenix.jira.jsu.customfield.map;

import com.atlassian.jira.issue.customfields.searchers.SelectSearcher;
import com.atlassian.jira.util.JiraComponentFactory;
import com.atlassian.jira.util.JiraComponentLocator;

/*
 * Searcher for the Location/Select field; it takes over the behavior of the SelectSearcher.
 */
public class LocationSelectSearcher extends SelectSearcher {

    public LocationSelectSearcher() {
        // Hands the Jira component factory and locator to SelectSearcher, which does all the
        // searching.
        super(JiraComponentFactory.getInstance(), new JiraComponentLocator());
    }
}
