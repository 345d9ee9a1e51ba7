/*
 * Fallback converter named "default" with no descriptor of its own. Text input only has several
 * values joined into one for fields that are not multiple; the other conversions return their
 * input, and the inherited createDestValue throws.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.issue.fields.Field;

import java.util.Map;

public class DefaultConverter extends AbstractConverter {

    public static final String NAME = "default";

    public DefaultConverter() {
        super(NAME);
    }

    @Override
    public ConverterDescriptor getDescriptor() {
        // Null descriptor, so toString prints "descriptor=null".
        return null;
    }

    @Override
    public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        return convertMultipleValuesToSingleValueIfNeeded(field, source);
    }

    @Override
    public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        return source; // don't know how to convert, just return the source
    }
   
}
