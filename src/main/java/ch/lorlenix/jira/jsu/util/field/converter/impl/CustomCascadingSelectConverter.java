/*
 * Converts cascading select custom field values between option text and option ids. A text input
 * that arrives as one unkeyed value is first split into parent and child entries. These are then
 * matched against the options of the field configuration for the given project and issue type: the
 * parent among those options, the child among that parent's child options. The id-to-text
 * direction resolves each id through the options manager one value at a time, while the text-to-id
 * hook returns values unchanged because the map-level override does the lookup. The nested
 * descriptor matches fields whose custom field type is a CascadingSelectCFType.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class CustomCascadingSelectConverter extends AbstractSimpleConverter {
	
	public static final String NAME = "CustomCascadingSelect";
	
	/**
	 * A value containing "#" is split only on "#"; otherwise it is split on ",".
	 */
	public static final String ALT_DELIMITER = "#";

    private final OptionsManager optionsManager;

    public CustomCascadingSelectConverter(OptionsManager optionsManager) {
	    super(NAME);
	    this.optionsManager = optionsManager;
    }

	@Override
	public ConverterDescriptor getDescriptor() {
		return new CustomCascadingSelectConverterDescriptor(NAME);
	}
	
	/**
	 * Splits a single unmapped value ("parent#child" or "parent,child") into
	 * the parent/child keyed map used by cascading selects.
	 */
	private Map<String, String[]> convertValuesMapToCascadingSelectStyleValuesMap(Map<String, String[]> sourceValuesMap) {
		// Example: {null:["Europe#Paris"]} becomes {PARENT_KEY:["Europe"], CHILD_KEY:["Paris"]},
		// and {null:["Europe"]} gets an empty child array; parts after the second are dropped, so
		// "A,B,C" keeps A and B.
		if(isSingleValue(sourceValuesMap)) {
			String unmappedValue = sourceValuesMap.get(null)[0];
			if(unmappedValue == null) {
				return sourceValuesMap;
			}
			
			Map<String, String[]> convertedValuesMap = new HashMap<String, String[]>();
			String[] cascadingSelectValues;
			if(unmappedValue.contains(ALT_DELIMITER)) {
				cascadingSelectValues = unmappedValue.split(ALT_DELIMITER);
			} else {
				cascadingSelectValues = unmappedValue.split(",");
			}
			// A value made only of delimiters, such as "#", splits to an empty array and is
			// returned unsplit.
			if(ArrayUtils.isEmpty(cascadingSelectValues)) {
				return sourceValuesMap;
			}
			
			convertedValuesMap.put(CascadingSelectCFType.PARENT_KEY, new String[]{cascadingSelectValues[0]});
			if(cascadingSelectValues.length > 1) {
				convertedValuesMap.put(CascadingSelectCFType.CHILD_KEY, new String[]{cascadingSelectValues[1]});
			} else {
				convertedValuesMap.put(CascadingSelectCFType.CHILD_KEY, new String[0]);
			}
			return convertedValuesMap;
		} else {
			return sourceValuesMap;
		}
	}
	
	/**
	 * True only when the sole key is null and its array has one element; a map whose only key is
	 * not null gives null from get(null) and so returns false.
	 */
	private boolean isSingleValue(Map<String, String[]> valuesMap) {
		if(valuesMap.size() == 1) {
		    String[] values = valuesMap.get(null);
		    return values != null && values.length == 1;
		}
		return false;
	}
	
    @Override
    public Map<String, String[]> convertFromStringRepresentation(Field field, long projectId, String issueTypeId, Map<String, String[]> source) throws ConverterException {
    	Map<String, String[]> sourceValuesMap = convertValuesMapToCascadingSelectStyleValuesMap(source);
        // The options come from the configuration relevant to this project and issue type; the
        // field must be a CustomField or the cast throws ClassCastException.
        final IssueContext issueContext = new IssueContextImpl(projectId, issueTypeId);
        final CustomField customField = (CustomField) field;
        final FieldConfig fieldConfig  = customField.getRelevantConfig(issueContext);
        final Options options = optionsManager.getOptions(fieldConfig);
        if(options == null) {
            // With no options for the configuration, the split text map is returned without any id
            // lookup.
            return sourceValuesMap;
        }
        final Map<String, String[]> valuesMap = new HashMap<String, String[]>(2);
        String[] parentValues = sourceValuesMap.get(CascadingSelectCFType.PARENT_KEY);
        if(parentValues != null && parentValues.length > 0) {
            String parentValue = parentValues[0];
            // Stays null when the parent text is null or no option has that value, and then no
            // PARENT_KEY entry is added.
            Option parentOption = null;
            if(parentValue != null) {
                for(Option option : options) {
                    if(parentValue.equals(option.getValue())) {
                        parentOption = option;
                        break;
                    }
                }
            }
            Long parentOptionId = parentOption != null ? parentOption.getOptionId() : null;
            if(parentOptionId != null) {
                valuesMap.put(CascadingSelectCFType.PARENT_KEY, new String[]{parentOptionId.toString()});
                String[] childValues = sourceValuesMap.get(CascadingSelectCFType.CHILD_KEY);
                if(childValues != null && childValues.length > 0) {
                    String childValue = childValues[0];
                    if(childValue != null) {
                        // The loop does not break, so if several children share the text, the last
                        // one's id wins; children without an id are skipped.
                        for(Option childOption : parentOption.getChildOptions()) {
                            Long childOptionId = childOption.getOptionId();
                            if(childOptionId == null) {
                                continue;
                            }
                            if(childValue.equals(childOption.getValue())) {
                                valuesMap.put(CascadingSelectCFType.CHILD_KEY, new String[]{childOptionId.toString()});
                            }

                        }
                    }
                }
            }
        }
		if(!valuesMap.containsKey(CascadingSelectCFType.PARENT_KEY)) {
			valuesMap.put(CascadingSelectCFType.CHILD_KEY, new String[0]);
		}
		// The returned id map always carries a child entry, empty when no child matched.
		if(!valuesMap.containsKey(CascadingSelectCFType.CHILD_KEY)) {
			valuesMap.put(CascadingSelectCFType.CHILD_KEY, new String[0]);
		}
        return valuesMap;
    }

	@Override
    protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		return value;
    }

    @Override
    protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
        try {
            // The value must be a numeric option id and an unknown id raises ConverterException;
            // the result is only that option's own text, so a child id yields the child text
            // alone.
            Option option = optionsManager.findByOptionId(Long.parseLong(value));
            if(option == null) {
                throw new ConverterException(field, projectId, "Option with id=" + value + " does not exists!");
            }
		    return option.getValue();
		} catch (NumberFormatException nfe) {
            throw new ConverterException(field, projectId, value + " is not a valid number!", nfe);
        }
    }

    static class CustomCascadingSelectConverterDescriptor extends AbstractConverterDescriptor {

        /**
         * Single-element list; the cast fits the raw class literal to the generic element type.
         */
        private final static List<Class<? extends CustomFieldType<?,?>>> fields = Collections.singletonList((Class<? extends CustomFieldType<?,?>>) CascadingSelectCFType.class);

        public CustomCascadingSelectConverterDescriptor(String converterName) {
            super(converterName);
        }

        @Override
        protected List<Class<? extends CustomFieldType<?,?>>> getCustomFieldTypes() {
            return fields;
        }

        @Override
        protected List<String> getFieldnames() {
            // No field ids, so matching rests on the custom field type alone.
            return Collections.emptyList();
        }
    }
}
