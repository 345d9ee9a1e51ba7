/*
 * Decides whether a converter applies to a field. A field matches when its id equals one of the
 * names the subclass supplies, or when it is a custom field whose type class is a subclass of one
 * of the listed custom field types. The type list is empty unless a subclass overrides it.
 * toString prints the converter name, the names and the type class names.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractConverterDescriptor implements ConverterDescriptor {

    private final String converterName;

    public AbstractConverterDescriptor(String converterName) {
        this.converterName = converterName;
    }
    
    @Override
    public String getConverterName() {
        return converterName;
    }

    @Override
    public boolean match(Field field) {
        // first match on field id
        String fieldId = field.getId();
        for(String fieldname : getFieldnames()) {
            if(fieldId.equals(fieldname)) {
                return true;
            }
        }
        if(field instanceof CustomField) {
            CustomField customField = (CustomField) field;
            for(Class<?> clazz : getCustomFieldTypes()) {
                // isAssignableFrom also accepts subclasses of a listed type, so a type extending a
                // listed class matches too.
                if(clazz.isAssignableFrom(customField.getCustomFieldType().getClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract List<String> getFieldnames();

    /**
     * Empty by default, leaving matching to field ids alone.
     */
    protected List<Class<? extends CustomFieldType<?,?>>> getCustomFieldTypes() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ConverterDescriptor [converterName=").append(getConverterName());
        sb.append(",fieldnames={");
        Iterator<String> iterate = getFieldnames().iterator();
        while(iterate.hasNext()) {
            sb.append(iterate.next());
            // A comma goes between names only, never after the last.
            if(iterate.hasNext()) {sb.append(",");}
        }
        sb.append("}");
        sb.append(",customFieldTypes={");
        Iterator<Class<? extends CustomFieldType<?, ?>>> iterate1 = getCustomFieldTypes().iterator();
        while(iterate1.hasNext()) {
            sb.append(iterate1.next().getName());
            if(iterate1.hasNext()) {sb.append(",");}
        }
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }
}
