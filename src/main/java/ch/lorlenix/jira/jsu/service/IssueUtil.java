package ch.lorlenix.jira.jsu.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;

/**
 * Looks up one field's values across many issues. The Class argument carries T at runtime, since
 * generic types are erased.
 */
public interface IssueUtil {
	/**
	 * This function retrieves from each issue in the list the required fields/values. 
	 * @param <T> the generic class of the values you expect
	 * @param issuesList list of issues to be queried for values
	 * @param field the field which is queried for
	 * @param type the class of the values you expect
	 * @return returns a collection of values as specified by class[T]
	 */
	public <T> Collection<T> getValues(Collection<Issue> issuesList, Field field, Class<T> type);
}
