/*
 * Translates issue type values between name and id using ConstantsManager. Names are resolved by
 * scanning every issue type, and ids are resolved by a direct lookup. Neither lookup depends on
 * the project or the issue type passed in, and projectId only appears in the exception.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

/**
 * Issue Type Field Converter
 */
public class SystemIssueTypeConverter extends AbstractSimpleConverter {

	public static final String NAME = "issuetype";

	private final ConstantsManager constantsManager;

	public SystemIssueTypeConverter(ConstantsManager constantsManager) {
		super(NAME);
		this.constantsManager = constantsManager;
	}

	@Override
	public ConverterDescriptor getDescriptor() {
		return new FieldnamesConverterDescriptor(NAME, NAME);
	}

	@Override
	protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		// no issue type for system fields, get destination issue type
		final Collection<IssueType> issueTypes = constantsManager.getAllIssueTypeObjects();
		for (IssueType type : issueTypes) {
			if (value.equals(type.getName())) {
				return type.getId();
			}
		}
		// Reached when the loop found no match, including when there are no issue types at all.
		throw new ConverterException(field, projectId, "Unable to find IssueType with name=" + value);
	}

	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		// A null result means the id string is unknown; it is reported as a ConverterException
		// rather than returned.
		IssueType it = constantsManager.getIssueType(value);
		if (it == null) {
			throw new ConverterException(field, projectId, "Unable to retrieve issue type with id=" + value);
		}
		return it.getName();
	}

}
