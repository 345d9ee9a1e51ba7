package ch.lorlenix.jira.jsu.transitionssummary;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.sql.Timestamp;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Reads the transitions of an issue from its change history: each change of the status field is
 * one transition, from the status the issue left to the one it entered.
 */
@Named("transitionsManager")
public class TransitionsManager {

    private static final String STATUS_FIELD = "status";

    private final ChangeHistoryManager changeHistoryManager;

    @Inject
    public TransitionsManager(@ComponentImport ChangeHistoryManager changeHistoryManager) {
        this.changeHistoryManager = changeHistoryManager;
    }

    /**
     * The time in milliseconds the issue spent in the status it left by its latest transition: from
     * the transition before it (or the creation of the issue, when there is none) to the latest one.
     *
     * @param issue the issue.
     * @return the time, or null while the issue has never changed its status.
     */
    public Long getTimeInSourceStatus(Issue issue) {
        List<ChangeItemBean> statusChanges = changeHistoryManager.getChangeItemsForField(issue, STATUS_FIELD);
        if (statusChanges.isEmpty()) {
            return null;
        }
        int latest = statusChanges.size() - 1;
        Timestamp left = statusChanges.get(latest).getCreated();
        Timestamp entered = latest > 0 ? statusChanges.get(latest - 1).getCreated() : issue.getCreated();
        if (left == null || entered == null) {
            return null;
        }
        return left.getTime() - entered.getTime();
    }
}
