/*
 * Checked exception describing a failed workflow transition on an issue: its type, the action id
 * and either Jira's error collection or a cause. getMessage builds its text from these fields, so
 * the text depends on which constructor was used.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public class TriggerTransitionException extends Exception {

	/**
	 * VALIDATE and PROGRESS messages are built from the error collection; UNKNOWN uses the
	 * throwable's message.
	 */
	public enum TYPE {
		VALIDATE, PROGRESS, UNKNOWN
	}

	private final TYPE type;
	private final Issue issue;
	private final int actionId;
	private final ErrorCollection errorCollection;
	private final Throwable throwable;

	public TriggerTransitionException(TYPE type, Issue issue, int actionId, ErrorCollection errorCollection, Throwable throwable) {
		super();
		this.type = type;
		this.issue = issue;
		this.actionId = actionId;
		this.errorCollection = errorCollection;
		this.throwable = throwable;
	}

	public TriggerTransitionException(TYPE type, Issue issue, int actionId, ErrorCollection errorCollection) {
		this(type, issue, actionId, errorCollection, null);
	}

	public TriggerTransitionException(Issue issue, int actionId, Throwable throwable) {
		this(TYPE.UNKNOWN, issue, actionId, null, throwable);
	}

	public TYPE getType() {
		return type;
	}

	public Issue getIssue() {
		return issue;
	}

	public int getActionId() {
		return actionId;
	}

	public ErrorCollection getErrorCollection() {
		return errorCollection;
	}

	@Override
	public String getMessage() {
		switch (type) {
		case VALIDATE:
			return "Cannot execute transition " + actionId + " on " + issue.getKey() + " due to check error. - "
					+ errorMessages2String(errorCollection);
		case PROGRESS:
			return "Failed to execute transition " + actionId + " on " + issue.getKey() + ". - " + errorMessages2String(errorCollection);
		default:
			return "Failed to execute transition " + actionId + " on " + issue.getKey() + ". - " + throwable.getMessage();
		}
	}

	/**
	 * Lists the general messages first, then the field errors as key:value, all separated by ", ".
	 * For example, messages ["A"] and errors {f=B} give "A, f:B"; an empty collection gives "".
	 */
	private String errorMessages2String(ErrorCollection errorCollection) {
		boolean first = true;
		StringBuilder strbuff = new StringBuilder();
		for (String errorMsg : errorCollection.getErrorMessages()) {
			if (first) {
				first = false;
			} else {
				strbuff.append(", ");
			}
			strbuff.append(errorMsg);
		}
		for (Map.Entry<String, String> entry : errorCollection.getErrors().entrySet()) {
			if (first) {
				first = false;
			} else {
				strbuff.append(", ");
			}
			strbuff.append(entry.getKey());
			strbuff.append(":");
			strbuff.append(entry.getValue());
		}

		return strbuff.toString();
	}
}
