/*
 * Runs one bulk copy of every issue a saved filter returns into a target project, then recreates
 * their links between the copies. The only call, copy, moves status from NOT_YET_STARTED through
 * PREPARE, COPYING and (when issue linking is enabled) LINKING to FINISHED, and then notifies the
 * registered listeners. Top-level issues go to the IssueDeepCopier, which may also copy their
 * sub-tasks. An anonymous result collector and the main loop share two id sets to tell which
 * filtered sub-tasks were copied with a parent and which were left behind. The getters read the
 * counters and collected errors.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import ch.lorlenix.jira.jsu.util.SearchResultsResolver;
import ch.lorlenix.jira.jsu.util.issuedeepcopier.DeepCopySettings;
import ch.lorlenix.jira.jsu.util.issuedeepcopier.IssueDeepCopier;
import ch.lorlenix.jira.jsu.util.issuedeepcopier.IssueDeepCopierResultCollector;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

@Scanned
public class Processor {

    /**
     * Used only for throwables that escape the copy run; they are logged before being turned into
     * a collector error.
     */
    private static final Logger LOG = Logger.getLogger(Processor.class);

    private static final String JIRA_SEARCH_VIEWS_DEFAULT_MAX_KEY = "jira.search.views.default.max";

    /**
     * Fallback limit when the application property is unset or not a number.
     */
    private static final long SEARCH_VIEWS_DEFAULT_MAX = 1000;

    /**
     * Status of the processor.
     */
    public static enum Status {
        NOT_YET_STARTED, PREPARE, COPYING, LINKING, FINISHED
    }

    /**
     * List of sub-Tasks which have their parent in the filter result, but are not included itself.
     */
    Set<Long> subtaskIdsFoundByParentNotInFilter = new HashSet<Long>();

    private final ApplicationProperties applicationProperties;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final IssueService issueService;
    private final IssueLinkManager issueLinkManager;
    private final SearchResultsResolver searchResultsResolver;

    /**
     * List of sub-Tasks which have no parent or their parent is not in filter yet.
     */
    Set<Long> subtaskIdsInFilterNotYetCopied;
    IssueDeepCopierResultCollector resultCollector = new IssueDeepCopierResultCollector();
    /**
     * Maps each source issue id to the id of its copy; the collector fills it and copyLinks reads
     * it to point copied links at the new issues.
     */
    Map<Long, Long> oldNewIdMap;
    private final IssueDeepCopier copier;
    private final DeepCopySettings deepCopySettings;
    private final boolean copySubTasksIfNotInFilter;
    private Status status;
    private long startTime;
    private int countTotalIssuesInFilter;
    private int countCopiedIssues;
    /**
     * Counts issues whose links were processed, not individual links.
     */
    private int countLinksCopiedIssues;
    /**
     * EventListenerList.getListeners returns an array, so a listener may remove itself inside
     * finished, as ProcessorManager does.
     */
    private EventListenerList listeners = new EventListenerList();

    public Processor(@ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport SearchRequestService searchRequestService,
            @ComponentImport SearchService searchService,
            @ComponentImport IssueService issueService,
            @ComponentImport IssueLinkManager issueLinkManager,
            SearchResultsResolver searchResultsResolver,
            IssueDeepCopier copier,
            DeepCopySettings deepCopySettings,
            boolean copySubTasksIfNotInFilter) {
        this.applicationProperties = applicationProperties;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.issueService = issueService;
        this.issueLinkManager = issueLinkManager;
        this.searchResultsResolver = searchResultsResolver;
        this.copier = copier;
        this.deepCopySettings = deepCopySettings;
        this.copySubTasksIfNotInFilter = copySubTasksIfNotInFilter;
        // Status and counters start empty so the getters are usable before copy is called.
        status = Status.NOT_YET_STARTED;
        startTime = 0;
        countTotalIssuesInFilter = 0;
        countCopiedIssues = 0;
        countLinksCopiedIssues = 0;
    }

    public void copy(Long searchRequestId, final Long targetProjectId) {
        // A Processor is single-use; a second call throws even after the first run has finished.
        if (this.status != Status.NOT_YET_STARTED) {
            throw new IllegalStateException("Processor has been started already. You cannot call copy multiple times.");
        }
        status = Status.PREPARE;
        startTime = System.currentTimeMillis();
        // Per-run state is rebuilt here because the collector below closes over these fields.
        subtaskIdsInFilterNotYetCopied = new HashSet<Long>();
        subtaskIdsFoundByParentNotInFilter = new HashSet<Long>();
        oldNewIdMap = new HashMap<Long, Long>();
        // Replaces the default collector, so getErrors reports only this run's errors from here
        // on.
        resultCollector = new IssueDeepCopierResultCollector() {
            @Override
            public void issueCreated(Issue oldIssue, Issue newIssue) {
                oldNewIdMap.put(oldIssue.getId(), newIssue.getId());
                countCopiedIssues++;
                // Reconciles sub-tasks in either order, for example with filter order [S, P],
                // where S is a sub-task of P: the loop first puts S in
                // subtaskIdsInFilterNotYetCopied, then copying P creates S and this remove
                // succeeds. With order [P, S], the remove fails, S goes to the other set, and the
                // loop removes it from there when it reaches S.
                if (oldIssue.isSubTask() && !subtaskIdsInFilterNotYetCopied.remove(oldIssue.getId())) {
                    // if it was not in subtaskIdsInFilterNotYetCopied, add it to "else" table for doing links later
                    subtaskIdsFoundByParentNotInFilter.add(oldIssue.getId());
                }
            }
        };

        final SearchRequest searchRequest = searchRequestService.getFilter(new JiraServiceContextImpl(
                deepCopySettings.getUser()), searchRequestId);
        try {
            // Counts first so an oversized filter is rejected before any issue is loaded; for
            // example, a limit of 500 and a count of 600 yield only the error below.
            long numberOfIssuesToBulkCopy = searchService.searchCount(deepCopySettings.getUser(),
                    searchRequest.getQuery());
            long searchViewsDefaultMax = getJiraSearchViewsDefaultMax(applicationProperties);
            if (numberOfIssuesToBulkCopy <= searchViewsDefaultMax) {
                SearchResults searchResults = searchService.search(deepCopySettings.getUser(),
                        searchRequest.getQuery(), PagerFilter.getUnlimitedFilter());
                final List<Issue> issues = searchResultsResolver.getIssues(searchResults);

                /*
                 * set countTotalIssuesInFilter to get statistics!
                 */
                countTotalIssuesInFilter = issues.size();
                this.status = Status.COPYING;
                for (Issue issue : issues) {
                    if (issue.isSubTask()) {
                        // A successful remove means the parent was already copied together with
                        // this sub-task, so nothing is left to do.
                        if (!subtaskIdsFoundByParentNotInFilter.remove(issue.getId())) {
                            // no parent was copied yet
                            subtaskIdsInFilterNotYetCopied.add(issue.getId());
                        }
                    } else {
                        // Sub-tasks are never copied directly; they are copied only through their
                        // parent here, subject to the check below.
                        copier.copyIssue(issue, targetProjectId, deepCopySettings, resultCollector,
                                new IssueDeepCopier.SubtaskCheck() {
                            @Override
                            public boolean shouldCopySubTaskBePerformed(Issue sourceSubTask) {
                                // A sub-task is copied when the flag allows sub-tasks outside the
                                // filter, or when its key appears among the filtered issues.
                                return copySubTasksIfNotInFilter || isIssueInFilteredIssue(issues, sourceSubTask);
                            }
                        });
                    }
                }

                // Anything left here was in the filter but never created through a parent copy, so
                // it is reported instead of being copied.
                if (!subtaskIdsInFilterNotYetCopied.isEmpty()) {
                    // sub-tasks left whose parent was not copied: report them as errors
                    for (Long subtaskId : subtaskIdsInFilterNotYetCopied) {
                        IssueService.IssueResult issueResult = issueService.getIssue(deepCopySettings.getUser(),
                                subtaskId);
                        if (issueResult.getIssue() != null) {
                            Issue subtaskIssue = issueResult.getIssue();
                            // Builds the message with the parent's key from getParentObject.
                            resultCollector.error("Sub-Task " + subtaskIssue.getKey()
                                    + " was not copied due parent Issue " + subtaskIssue.getParentObject().getKey()
                                    + " is not in filter.");
                        } else {
                            // subtaskId is not found
                            resultCollector.error("Unable to get Sub-Task with id=" + subtaskId + "!");
                        }
                    }
                }

                // Links are copied only after all issues exist, so oldNewIdMap can resolve targets
                // among the copies.
                if (issueLinkManager.isLinkingEnabled()) {
                    this.status = Status.LINKING;
                    for (Issue issue : issues) {
                        copier.copyLinks(issue, oldNewIdMap, deepCopySettings.getUser(), resultCollector);
                        countLinksCopiedIssues++;
                    }
                    // Sub-tasks that were copied only through their parent are not in the filter
                    // list, so their links are copied separately; ids that no longer resolve are
                    // skipped without an error.
                    if (copySubTasksIfNotInFilter) {
                        for (Long subtaskId : subtaskIdsFoundByParentNotInFilter) {
                            IssueService.IssueResult issueResult = issueService.getIssue(deepCopySettings.getUser(),
                                    subtaskId);
                            if (issueResult.getIssue() != null) {
                                copier.copyLinks(issueResult.getIssue(), oldNewIdMap, deepCopySettings.getUser(),
                                        resultCollector);
                                countLinksCopiedIssues++;
                            }
                        }
                    }
                }
            } else
                resultCollector.error("search for filter '" + searchRequest.getName() + "' returned "
                        + numberOfIssuesToBulkCopy + " issues more than application property '"
                        + JIRA_SEARCH_VIEWS_DEFAULT_MAX_KEY + "' (" + searchViewsDefaultMax
                        + ") allows. Please reduce filter result size or increase application property.");
        } catch (SearchException e) {
            resultCollector.error("Failed to execute search for filter.", e);
        } catch (Throwable t) {
            LOG.error("unexpected error occured!", t);
            resultCollector.error("Unexpected Exception occured, please contact your Systemadministrator! ["
                    + t.getMessage() + "]");
        }
        this.status = Status.FINISHED;
        // Releases the per-run lookups; subtaskIdsFoundByParentNotInFilter is kept because
        // getCountTotalIssues still reads it.
        subtaskIdsInFilterNotYetCopied = null;
        oldNewIdMap = null;

        fireFinished();
    }

    private void fireFinished() {
        for (ProcessorListener l : listeners.getListeners(ProcessorListener.class)) {
            l.finished(this);
        }
    }

    /**
     * Returns the value of the jira.search.views.default.max application property or the default value as Maximum
     * result filter size if application property is not set.
     * 
     * @return jira.search.views.default.max aplication property
     */
    public static long getJiraSearchViewsDefaultMax(ApplicationProperties applicationProperties) {
        // Falls back from the set value to the default value to 1000; a non-numeric value such as
        // "abc" also gives 1000.
        String val = applicationProperties.getString(JIRA_SEARCH_VIEWS_DEFAULT_MAX_KEY);
        if (val == null) {
            val = applicationProperties.getDefaultString(JIRA_SEARCH_VIEWS_DEFAULT_MAX_KEY);
        }
        if (val == null)
            return SEARCH_VIEWS_DEFAULT_MAX;

        try {
            return Long.parseLong(val);
        } catch (NumberFormatException nfe) {
            return SEARCH_VIEWS_DEFAULT_MAX;
        }
    }

    /**
     * Compares by issue key with a linear scan over the filtered list; a null issue is never
     * counted as in the filter.
     */
    private boolean isIssueInFilteredIssue(List<Issue> issues, Issue issueToCheck) {
        if (issueToCheck == null)
            return false;

        for (Issue issue : issues) {
            if (issueToCheck.getKey().equals(issue.getKey()))
                return true;
        }
        return false;
    }

    public Status getActualStatus() {
        return status;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCountTotalIssues() {
        // The set is created at construction and is not cleared when the run ends, so this sum
        // works both before and after copy.
        return countTotalIssuesInFilter + subtaskIdsFoundByParentNotInFilter.size();
    }

    public int getCountCopiedIssues() {
        return countCopiedIssues;
    }

    public int getCountLinksCopiedIssues() {
        return countLinksCopiedIssues;
    }

    public List<String> getErrors() {
        return resultCollector.getErrors();
    }

    public void addProcessorListener(ProcessorListener processorListener) {
        listeners.add(ProcessorListener.class, processorListener);
    }

    public void removeProcessorListener(ProcessorListener processorListener) {
        listeners.remove(ProcessorListener.class, processorListener);
    }
}
