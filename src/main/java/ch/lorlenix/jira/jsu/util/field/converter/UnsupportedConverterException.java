/*
 * Conversion exception built from a field and project id only, with no context or cause, so its
 * message ends in the field name and project id.
 */
package ch.lorlenix.jira.jsu.util.field.converter;

import com.atlassian.jira.issue.fields.Field;

public class UnsupportedConverterException extends ConverterException {

	private static final long serialVersionUID = 1L;

	public UnsupportedConverterException(Field field, long projectId, String message) {
		super(null, field, projectId, message, null);
	}

}
