package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.index.IssueIndexingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reindexes one issue, so that searches see its latest values.
 */
public final class ReIndexer {
    private static final Logger LOG = LoggerFactory.getLogger(ReIndexer.class);

    private ReIndexer() {
    }

    /**
     * A failure is logged, not thrown: the change itself is already stored.
     */
    public static void reIndex(IssueIndexingService issueIndexingService, Issue issue) {
        try {
            issueIndexingService.reIndex(issue);
        } catch (Exception e) {
            LOG.error("Cannot reindex issue " + issue.getKey(), e);
        }
    }
}
