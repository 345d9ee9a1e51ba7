package ch.lorlenix.jira.jsu.util.field.converter;

import com.atlassian.jira.issue.fields.Field;

/**
 * getConverterName must equal the owning converter's getName, because the service looks converters
 * up by that name.
 */
public interface ConverterDescriptor {

	/**
	 * @return the name of the converter the descriptor belong to
	 */
	String getConverterName();

	/**
	 * @param field
	 * @return true: if this converter has to be used for the given field false:
	 *         otherwise
	 */
	boolean match(Field field);

}
