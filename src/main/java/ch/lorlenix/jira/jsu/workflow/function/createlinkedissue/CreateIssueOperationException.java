/*
 * Unchecked exception that CreateIssueOperation throws when it cannot create the linked issue,
 * carrying a message and, optionally, the underlying cause.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

public class CreateIssueOperationException extends RuntimeException{
	/**
	 * Serial version UID of the exception
	 */
	private static final long serialVersionUID = 1L;

	public CreateIssueOperationException(String message) {
		super(message);
	}

	public CreateIssueOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
