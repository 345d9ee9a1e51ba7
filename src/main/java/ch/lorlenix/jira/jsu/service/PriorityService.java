package ch.lorlenix.jira.jsu.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.priority.Priority;

/**
 * Stuff for priorities, may be valid etc.
 */
public interface PriorityService {
    /**
     * Check argument priority has an allowed value for the issue
     *
     * @param priority potential next priority value for a project and/or issue type
     * @param issue where the current priority resides in, must have valid project & type
     * @return true, iff priority is valid
     */
    boolean isPriortiyValidFor(final Priority priority, final Issue issue);

    /**
     * Check argument priority has an allowed value for the issue context
     *
     * @param priority potential next priority value for a project and/or issue type
     * @param issueContext valid context to check against
     * @return true, iff priority is valid
     */
    boolean isPriortiyValidFor(final Priority priority, final IssueContext issueContext);

    /**
     * Check argument priority has an allowed value for project and issue type
     *
     * @param priorityId string priority id value
     * @param projectId id of project for context
     * @param issueTypeId id of issuetype for context
     * @return true, iff priority is valid
     */
    boolean isPriortiyValidFor(final String priorityId, final long projectId, final String issueTypeId);

    /**
     * Check argument priority has an allowed value for project and issue type
     *
     * @param priority priority value
     * @param projectId id of project for context
     * @param issueTypeId id of issuetype for context
     * @return true, iff priority is valid
     */
    boolean isPriortiyValidFor(final Priority priority, final long projectId, final String issueTypeId);

    /**
     * Get a {@link Priority} by it's id.
     * @param priorityId
     */
    Priority getPriority(String priorityId);

    /**
     * Get a default priority for a purposed issue
     * @param projectId
     * @param issueTypeId
     */
    Priority getDefaultPriority(Long projectId, String issueTypeId);
}
