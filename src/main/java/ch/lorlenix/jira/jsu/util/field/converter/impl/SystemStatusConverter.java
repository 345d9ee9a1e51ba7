/*
 * Converts status values between name and id using ConstantsManager's direct lookups in both
 * directions. Neither lookup depends on project or issue type, and a missing status becomes a
 * ConverterException carrying the field and projectId.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.status.Status;

/**
 * Status Field Converter
 */
public class SystemStatusConverter extends AbstractSimpleConverter {

	public static final String NAME = "status";

	public final ConstantsManager constantsManager;

	public SystemStatusConverter(ConstantsManager constantsManager) {
		super(NAME);
		this.constantsManager = constantsManager;
	}

	@Override
	public ConverterDescriptor getDescriptor() {
		return new FieldnamesConverterDescriptor(NAME, NAME);
	}

	@Override
	protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		//no issue type and project for system fields, get destination status type

		Status s = this.constantsManager.getStatusByName(value);
		if (s == null) {
			throw new ConverterException(field, projectId, "Unable to find Status with name=" + value);
		}
		return s.getId();
	}

	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		// The id string is passed through unparsed, and an unknown id yields null.
		Status s = this.constantsManager.getStatus(value);
		if (s == null) {
			throw new ConverterException(field, projectId, "Unable to find Status with id=" + value);
		}
		return s.getName();
	}

}
