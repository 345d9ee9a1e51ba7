package ch.lorlenix.jira.jsu.service;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

/**
 * Reads and changes the links of one issue, limited to a single LinkEnd. Every method takes the
 * acting user; the lookups use it for permission checks. getFieldValues has no Class argument, so
 * T is whatever the caller assigns to. A wrong type shows up only as a ClassCastException where
 * the values are used. The link-changing methods pass on Jira's CreateException and
 * RemoveException.
 */
public interface LinkedIssueUtil {
	/**
	 * This function retrieves from each issue in the list the required fields/values. 
	 * @param <T> the generic class of the values you expect
	 * @param linkedToIssue the issue which is queried for links
	 * @param linkEnd the link end to query
	 * @param field the field which is queried for
	 * @param user the user to check for permissions
	 * @return returns a collection of values as specified by class[T]
	 */
	public <T> Collection<T> getFieldValues(Issue linkedToIssue, LinkEnd linkEnd, Field field, ApplicationUser user);
	
	/**
	 * This function retrieves from each issue in the list the required fields/values and converts them through <code>toString</code>.
	 * @param currentIssue the issue which is queried for links
	 * @param linkEnd the link end to query
	 * @param field the field which is queried for
	 * @param user the user to check for permissions
	 * @return returns a collection of the values as strings
	 */
	public Collection<String> getFieldStringValues(Issue currentIssue, LinkEnd linkEnd, Field field, ApplicationUser user);

	/**
	 * This will return a list of issues from the retrieved list of issue links with the given issue
	 * @param currentIssue the issue object of the current issue
	 * @param user the user to check for permissions
	 * @param linkEnd the link end to query
	 * @return the linked issues from the issueLinks
	 */
	public Collection<Issue> getLinkedIssues(Issue currentIssue, LinkEnd linkEnd, ApplicationUser user);

	/* Linking issues funcs */
	/**
	 * 
	 * @param currentIssue
	 * @param user
	 * @param linkEnd the link end to query
	 * @throws RemoveException
	 */
	void removeExistingLinks(Issue currentIssue, LinkEnd linkEnd, ApplicationUser user) throws RemoveException;
	
	/**
	 * 
	 * @param currentIssue
	 * @param linkEnd the link end to query
	 * @param linkedIssues
	 * @param user
	 * @throws RemoveException
	 * @throws CreateException
	 */
	void updateLinks(Issue currentIssue, LinkEnd linkEnd, Collection<Issue> linkedIssues, ApplicationUser user) throws RemoveException, CreateException;

	/**
	 * 
	 * @param currentIssue
	 * @param linkEnd the link end to query
	 * @param linkedIssueId
	 * @param user
	 * @throws CreateException
	 */
	void createIssueLink(Issue currentIssue, LinkEnd linkEnd, Long linkedIssueId, ApplicationUser user) throws CreateException;
}
