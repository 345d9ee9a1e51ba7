package ch.lorlenix.jira.jsu.util.field.converter;

import com.atlassian.jira.issue.fields.Field;

import java.util.Map;

/**
 * Converts field values held as string arrays under string keys. Conversion is either direct
 * between identical setups (convertSame) or in two steps through a string representation.
 */
public interface Converter {

	/**
	 * @return the name of the converter.
	 */
	public String getName();

	public ConverterDescriptor getDescriptor();

	public Map<String, String[]> convertSame(FieldContext context, Map<String, String[]> values) throws ConverterException;

	/**
	 * The first half of the two-step path. The destination converter's
	 * convertFromStringRepresentation receives this result.
	 */
	public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException;

	public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException;

	/**
	 * creates the values in the destination context if these values does not
	 * exist (for example versions that does not exits on the project)
	 */
	void createDestValue(Field destField, long destProjectId, Map<String, String[]> sourceValues);

}
