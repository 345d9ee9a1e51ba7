/*
 * Converts option-based custom field values between an option's text and its option id string, one
 * value at a time. Text is resolved against the options of the field configuration relevant to the
 * project and issue type, while ids are resolved directly by option id. Null or empty values pass
 * through unchanged in both directions. The inner descriptor accepts any custom field whose type
 * implements MultipleCustomFieldType, without checking field ids.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.MultipleCustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.config.FieldConfig;

import org.apache.commons.lang.StringUtils;

public class OptionConverter extends AbstractSimpleConverter {
	
	public static final String NAME = "option";

    private final OptionsManager optionsManager;

    public OptionConverter(OptionsManager optionsManager) {
	    super(NAME);
	    this.optionsManager = optionsManager;
    }

	@Override
	public ConverterDescriptor getDescriptor() {
		return new OptionConverterDescriptor();
	}

    @Override
    protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
        // StringUtils.isEmpty is true for both null and "", so either is returned as is.
        if(StringUtils.isEmpty(value)) {
            return value;
        }
	    final IssueContext issueContext = new IssueContextImpl(projectId, issueTypeId);
        // The field must be a CustomField or the cast throws ClassCastException.
        final CustomField customField = (CustomField) field;
        final FieldConfig fieldConfig  = customField.getRelevantConfig(issueContext);
        final Options options = optionsManager.getOptions(fieldConfig);
        if(options == null) {
            throw new ConverterException(field, projectId, "Unable to find Option with name=" + value + " for project id=" + projectId + " and issue type id=" + issueTypeId);
        }
		// The first option whose value equals the text wins; the comparison is case-sensitive, and
		// no match ends in a ConverterException.
		for(Option option: options) {
            if(value.equals(option.getValue())) {
                return option.getOptionId().toString();
            }
        }
        throw new ConverterException(field, projectId, "Unable to find Option with name=" + value + " for project id=" + projectId + " and issue type id=" + issueTypeId);
    }

    @Override
    protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
        if(StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            // A non-numeric value and an unknown option id both end in a ConverterException.
            Option option = optionsManager.findByOptionId(Long.parseLong(value));
            if(option == null) {
                throw new ConverterException(field, projectId, "Unable to find Option with id=" + value);
            }
            return option.getValue();
		} catch (NumberFormatException nfe) {
            throw new ConverterException(field, projectId, "Option '" + value + "' is not a valid number!");
        }
	}

	/**
	 * Implements ConverterDescriptor directly rather than extending AbstractConverterDescriptor,
	 * so there is no field-id matching and toString is the one from Object.
	 */
	public class OptionConverterDescriptor implements ConverterDescriptor {

        @Override
        public String getConverterName() {
            return NAME;
        }

        @Override
        public boolean match(Field field) {
            // Tests the type object with instanceof rather than comparing classes, so any custom
            // field type implementing MultipleCustomFieldType matches.
            return (field instanceof CustomField && ((CustomField) field).getCustomFieldType() instanceof MultipleCustomFieldType);
        }
	}
}
