/*
 * Base for field value converters: it stores the converter name and supplies defaults that
 * subclasses override. Values travel as maps from a key to a string array, and the helpers here
 * read the null key as the field's unkeyed values. convertSame passes values through unchanged,
 * while both string-representation conversions and createDestValue throw
 * UnsupportedConverterException until a subclass replaces them. Subclasses get two helpers: one
 * parses id strings to longs, and one joins several values into one for fields that cannot hold
 * many.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.Converter;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;
import ch.lorlenix.jira.jsu.util.field.converter.FieldContext;
import ch.lorlenix.jira.jsu.util.field.converter.UnsupportedConverterException;

import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractConverter implements Converter {

    private final String name;

    public AbstractConverter(String name) {
        this.name = name;
    }    

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public Map<String, String[]> convertSame(FieldContext context, Map<String, String[]> source) {
        // Default when no mapping is needed: the very same map instance is returned, so a caller
        // that mutates the result also mutates the source.
        return source;
    }

    @Override
    public  Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        throw new UnsupportedConverterException(field, projectId, "convert to string representation!");
    }

    @Override
    public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        throw new UnsupportedConverterException(field, projectId, "convert from string representation!");
    }    

    /**
     * Parses every entry as a long, keeping order and count; the first entry parseLong rejects,
     * including null, aborts the whole list with a ConverterException carrying the context, e.g.
     * {"10","x"} fails on "x". The values array itself must not be null.
     */
    protected List<Long> stringArrayToLongList(FieldContext context, String[] values) {
        final List<Long> result = new ArrayList<Long>(values.length);
        for(String value: values) {
            try {
                result.add(Long.parseLong(value));
            } catch(NumberFormatException nfe) {
                throw new ConverterException(context, nfe);
            }
        }
        return result;
    }

    @SuppressWarnings("all")
    protected Map<String, String[]> convertMultipleValuesToSingleValueIfNeeded(Field field, Map<String, String[]> source) {
        return convertMultipleValuesToSingleValueIfNeeded(field, source, ", ");
    }


    @SuppressWarnings("all")
    protected Map<String, String[]> convertMultipleValuesToSingleValueIfNeeded(Field field, Map<String, String[]> source, String separator) {
        if(source.isEmpty()) {
            return source;
        }
        String[] sourceValues = source.get(null);
        if(sourceValues != null  && sourceValues.length > 1) {
            if(FieldContext.isFieldMultiple(field)) {
                return source;
            }
            final Map<String, String[]> result = new HashMap<String, String[]>(1);
            final StringBuilder sb = new StringBuilder();
            for(String sourceValue : sourceValues) {
                // Testing the builder length rather than the loop position keeps the separator
                // between values only, so leading empty values add none, e.g. ["","b"] joins to
                // "b".
                if(sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(sourceValue);
            }
            result.put(null, new String[]{sb.toString()});
            return result;
        }
        return source;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The descriptor comes from the subclass; a converter returning null prints
        // "descriptor=null".
        sb.append("Converter [name=").append(getName()).append(",").append("descriptor=").append(getDescriptor()).append("]");
        return sb.toString();
    }

    @Override
    public void createDestValue(Field field, long destProjectId, Map<String, String[]> source) {
		// Default refusal; converters able to create target values in another project override
		// this.
		throw new UnsupportedConverterException(field, destProjectId, "Create target value in project " + destProjectId + " not supported!");
    }

}
