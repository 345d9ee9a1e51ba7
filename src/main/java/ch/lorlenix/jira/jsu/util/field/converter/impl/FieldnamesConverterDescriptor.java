/*
 * Descriptor that matches fields only by id, against the ids given at construction.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FieldnamesConverterDescriptor extends AbstractConverterDescriptor {

    private final List<String> fieldnames = new ArrayList<String>();

    public FieldnamesConverterDescriptor(String converterName, String... fieldnames) {
        super(converterName);
        // Elements are copied, so changing the caller's array later leaves matching unchanged.
        this.fieldnames.addAll(Arrays.asList(fieldnames));
    }

    @Override
    protected List<String> getFieldnames() {
        return fieldnames;
    }

}
