/*
 * Converter base that maps values one at a time. Both directions copy the source map key by key
 * into a new map and send every array element through a per-value hook that subclasses implement.
 * Keys and array lengths are kept, so {null:["a","b"]} yields {null:[f("a"), f("b")]}.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.issue.fields.Field;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSimpleConverter extends AbstractConverter {

    public AbstractSimpleConverter(String name) {
        super(name);
    }
    
    @Override
    public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        // A new map is built and the source is only read; every array in it must be non-null.
        final Map<String, String[]> dest = new HashMap<String, String[]>(source.size());
        for(Map.Entry<String, String[]> entry : source.entrySet()) {
            String[] sourceValues = entry.getValue();
            String[] destValues = new String[sourceValues.length];
            for(int i = 0; i < sourceValues.length; i++) {
                destValues[i] = convertFromTextToId(field, projectId, issueTypeId, sourceValues[i]);
            }
            dest.put(entry.getKey(), destValues);
        }
        return dest;
    }

    /**
     * Hook turning one text value into its stored id string; any exception it throws aborts the
     * whole map.
     */
    protected abstract String convertFromTextToId(Field field, long projectId, String issueTypeId, String value);

    @Override
    public Map<String, String[]> convertToStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
        final Map<String, String[]> dest = new HashMap<String, String[]>(source.size());
        for(Map.Entry<String, String[]> entry : source.entrySet()) {
            String[] sourceValues = entry.getValue();
            String[] destValues = new String[sourceValues.length];
            for(int i = 0; i < sourceValues.length; i++) {
                destValues[i] = convertFromIdToText(field, projectId, issueTypeId, sourceValues[i]);
            }
            dest.put(entry.getKey(), destValues);
        }
        return dest;
    }

    /**
     * Reverse hook turning one stored id string back into display text.
     */
    protected abstract String convertFromIdToText(Field field, long projectId, String issueTypeId, String value);

}
