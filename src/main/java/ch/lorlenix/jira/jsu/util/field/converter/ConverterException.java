/*
 * Unchecked exception for conversion failures that carries either a FieldContext or a field with a
 * project id, and appends whichever is present to the message. Every public constructor ends in
 * the protected five-argument constructor: the context-based ones leave field null and projectId
 * at -1, while the field-based ones leave context null.
 */
package ch.lorlenix.jira.jsu.util.field.converter;

import com.atlassian.jira.issue.fields.Field;

public class ConverterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final FieldContext context;
	private final Field field;
	private final long projectId;

	public ConverterException(FieldContext context, String message) {
		this(context, message, null);
	}

	public ConverterException(FieldContext context, Throwable cause) {
		this(context, null, cause);
	}

	public ConverterException(FieldContext context, String message, Throwable cause) {
		this(context, null, -1, message, cause);
	}

	public ConverterException(Field field, long projectId, String message) {
		this(field, projectId, message, null);
	}

	public ConverterException(Field field, long projectId, String message, Throwable cause) {
		this(null, field, projectId, message, cause);
	}

	protected ConverterException(FieldContext context, Field field, long projectId, String message, Throwable cause) {
		super(message, cause);

		this.context = context;
		this.field = field;
		this.projectId = projectId;
	}

	/**
	 * A null or blank message is dropped, and context wins over field. For example, message "bad
	 * value" with no context, a field named "Priority" and project 10 gives "bad value
	 * [field=Priority,projectId=10]".
	 */
	@Override
	public String getMessage() {
		final String message = super.getMessage();
		final StringBuilder sb = new StringBuilder();
		if (message != null && message.trim().length() > 0) {
			sb.append(message).append(" ");
		}

		if (context != null) {
			sb.append(context.toString());
		} else {
			// Reached for field-based exceptions; a null field prints as "<unknown>".
			sb.append("[field=").append(field != null ? field.getName() : "<unknown>").append(",projectId=").append(projectId).append("]");
		}

		return sb.toString();
	}

}
