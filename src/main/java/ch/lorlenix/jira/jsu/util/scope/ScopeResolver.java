/*
 * Computes the issues a workflow function should act on, from the scope parameters stored with the
 * function and the issue in transition. The scope type picks the source of issues: issue links,
 * parent or sub-tasks, the epic or the issues in it, or a JQL search. Where a type has two sides,
 * the scope target chooses between them. The result is then cut down to issues the user may
 * browse. A failed JQL search is logged and gives an empty result, so the function then acts on no
 * issues.
 */
package ch.lorlenix.jira.jsu.util.scope;

import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.service.LinkedIssueUtil;
import ch.lorlenix.jira.jsu.util.jql.JqlEngine;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class will combine the information coming from scope params in order to calculate the selected scope
 */
@Component
public class ScopeResolver {

    private final LinkedIssueUtil linkedIssueUtil;
    private final EpicHelper epicHelper;
    private final JqlEngine jqlEngine;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final SubTaskManager subTaskManager;
    private final Logger log = LoggerFactory.getLogger(ScopeResolver.class);


    @Autowired
    public ScopeResolver(LinkedIssueUtil linkedIssueUtil,
                         EpicHelper epicHelper,
                         PermissionManager permissionManager,
                         JqlEngine jqlEngine,
                         SubTaskManager subTaskManager) {
        this.linkedIssueUtil = linkedIssueUtil;
        this.epicHelper = epicHelper;
        this.permissionManager = permissionManager;
        this.jqlEngine = jqlEngine;
        this.subTaskManager = subTaskManager;
    }

    /**
     * Returns a set without duplicates or null entries, in no fixed order, holding only issues
     * whose project the user may browse.
     */
    public Collection<Issue> getIssues(String scopePrefix, String linkEndPrefix, Map args, Issue issueInTransition, ApplicationUser user) {
        Collection<Issue> issuesEvenNotAllowed = getIssuesEvenNotAllowed(scopePrefix, linkEndPrefix, args, issueInTransition, user);
        return filterBrowseableIssues(issuesEvenNotAllowed, user);
    }

    private Collection<Issue> getIssuesEvenNotAllowed(String scopePrefix, String linkEndPrefix, Map args, Issue issueInTransition, ApplicationUser user) {
        ScopeType scopeType = WorkflowParamsUtil.getScopeType(args);
        ScopeTarget scopeTarget = WorkflowParamsUtil.getScopeTarget(scopePrefix, args);
        // A missing target, or the issue in transition as the target, skips the type switch and
        // returns the issue itself.
        if (null != scopeTarget && scopeTarget != ScopeTarget.ISSUE_IN_TRANSITION) {
            switch (scopeType) {
                case SAME:
                    // With assertions enabled this throws AssertionError; otherwise the issue in
                    // transition is returned, as when no scope is set.
                    assert false : "ScopeType SAME, but ScopeTarget is not ISSUE_IN_TRANSITION, instead: " + scopeTarget;
                    return Collections.singleton(issueInTransition);
                case ISSUE_LINKING:
                    LinkEnd linkEnd = WorkflowParamsUtil.getLinkEnd(linkEndPrefix, args);
                    return linkedIssueUtil.getLinkedIssues(issueInTransition, linkEnd, user);
                // A target other than parent or sub-task gives no issues; the epic targets below
                // follow the same rule.
                case PARENT:
                    switch (scopeTarget) {
                        case PARENT:
                            // If the parent is null, filterBrowseableIssues drops it later with a
                            // warning.
                            return Collections.singleton(issueInTransition.getParentObject());
                        case SUB_TASK:
                            return subTaskManager.getSubTaskObjects(issueInTransition);
                        default:
                            return Collections.emptySet();
                    }
                case EPIC:
                    switch (scopeTarget) {
                        case EPIC:
                            Issue epic = epicHelper.getEpic(issueInTransition);
                            if (epic != null) {
                                return Collections.singleton(epic);
                            } else {
                                return Collections.emptySet();
                            }
                        case ISSUE_IN_EPIC:
                            return epicHelper.getIssuesInEpic(issueInTransition, user);
                        default:
                            return Collections.emptySet();
                    }
                case JQL:
                    String jql = WorkflowParamsUtil.getJqlParam(linkEndPrefix, args);
                    // The limit is read by MAX_ALLOWED_PREFIX; if it is null, JqlEngine uses its
                    // default of 50.
                    Integer maxAllowed = WorkflowParamsUtil.getInteger(ScopeFunctionPluginFactory.MAX_ALLOWED_PREFIX, args);
                    try {
                        return jqlEngine.searchIssues(issueInTransition, jql, user, maxAllowed);
                    } catch (Exception ex) {
                        log.warn("Failed to perform JQL serach: " + jql + "Exception :" + ex.getMessage());
                        return Collections.emptyList();
                    }
                default:
                    // Reached for ScopeType NONE whenever a target other than the issue in
                    // transition is set.
                    throw new IllegalArgumentException("ScopeType " + scopeType + " not implemented.");
            }
        } else {
            return Collections.singleton(issueInTransition);
        }
    }

    /**
     * Null entries are skipped with a warning, and each issue is checked for browse permission on
     * its project. The HashSet removes duplicates: if the same issue is reached twice, it appears
     * once.
     */
    private Collection<Issue> filterBrowseableIssues(Collection<Issue> issues, ApplicationUser user) {
        final Set<Issue> result = new HashSet<>();
        for (Issue issue: issues) {
            if (null == issue) {
                log.warn("Got over a non-existing issue!");
                continue;
            }
            if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue,  user)) {
                result.add(issue);
            }
        }

        return result;
    }
}
