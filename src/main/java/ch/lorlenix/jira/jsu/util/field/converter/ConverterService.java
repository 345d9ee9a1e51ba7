/*
 * Converts field values, held as maps from keys to string arrays, from a source field to a
 * destination field. The conversion can be driven by field ids with a source issue and destination
 * project and issue type, or by a prepared FieldContext. The last two methods convert a single
 * field's values to or from a string form within one project and issue type.
 */
package ch.lorlenix.jira.jsu.util.field.converter;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;

import java.util.Map;

public interface ConverterService {

	public Map<String, String[]> convert(String sourceFieldId, String destFieldId, Issue sourceIssue, long destProjectId, String destIssueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException;

	public Map<String, String[]> convert(FieldContext context, Map<String, String[]> sourceValuesMap) throws ConverterException;

	public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException;

	public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> sourceValuesMap) throws ConverterException;

}
