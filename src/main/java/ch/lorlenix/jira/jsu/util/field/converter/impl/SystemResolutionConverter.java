/*
 * Maps resolution values between name and id using ConstantsManager. It scans all resolutions to
 * match a name and looks one up directly to match an id, and either direction throws
 * ConverterException if nothing matches. Unlike the sibling converters, NAME is private, so only
 * this class can reach it.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.resolution.Resolution;

import java.util.Collection;

/**
 * Resolution Field Converter
 */
public class SystemResolutionConverter extends AbstractSimpleConverter {

	private static final String NAME = "resolution";

	private final ConstantsManager constantsManager;

	public SystemResolutionConverter(ConstantsManager constantsManager) {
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
		final Collection<Resolution> resolutions = constantsManager.getResolutions();

		// Exact, case-sensitive match, and the first resolution with that name supplies the id.
		for (Resolution t : resolutions) {
			if (value.equals(t.getName())) {
				return t.getId();
			}
		}
		throw new ConverterException(field, projectId, "Unable to find Resolution with name=" + value);
	}

	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		// A direct lookup by id string, where a null result means there is no resolution with that
		// id.
		Resolution r = this.constantsManager.getResolution(value);
		if (r == null) {
			throw new ConverterException(field, projectId, "Unable to find Resolution with id=" + value);
		}
		return r.getName();
	}

}
