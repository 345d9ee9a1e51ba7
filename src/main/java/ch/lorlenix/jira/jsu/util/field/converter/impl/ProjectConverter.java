/*
 * Converts project field values between a project's display name and its numeric id, looking both
 * up through the injected ProjectManager. Each direction either returns the converted string or
 * throws ConverterException when no project matches. The nested descriptor ties the converter to
 * the field name "project" and to the ProjectCFType custom field type.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.util.Collections;
import java.util.List;

public class ProjectConverter extends AbstractSimpleConverter {

	public static final String NAME = "project";

	public final ProjectManager projectManager;

	public ProjectConverter(ProjectManager projectManager) {
		super(NAME);
		this.projectManager = projectManager;
	}

	@Override
	public ConverterDescriptor getDescriptor() {
		return new ProjectConverterDescriptor(NAME, NAME);
	}

	@Override
	protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		// The lookup uses the exact name passed in: a value "Sales" must name an existing project,
		// whose Long id is then returned as a decimal string such as "10000".
		Project p = projectManager.getProjectObjByName(value);
		if (p == null) {
			throw new ConverterException(field, projectId, "Unable to find Project with name=" + value);
		}
		return p.getId().toString();
	}

	/**
	 * try to read the name of a project with the given id
	 */
	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		try {
			// Long.parseLong rejects null, blank or non-numeric input with NumberFormatException,
			// which the catch below turns into a ConverterException, so callers only ever see
			// ConverterException.
			Project p = projectManager.getProjectObj(Long.parseLong(value));
			if (p == null) {
				throw new ConverterException(field, projectId, "Unable to find Project with id=" + value);
			}
			return p.getName();
		} catch (NumberFormatException nfe) {
			throw new ConverterException(field, projectId, "Project '" + value + "' is not a valid number!");
		}
	}

	static class ProjectConverterDescriptor extends FieldnamesConverterDescriptor {

		/**
		 * Only ProjectCFType custom fields match this descriptor; the singleton list is immutable
		 * and shared by every instance.
		 */
		private static final List<Class<? extends CustomFieldType<?, ?>>> fields =
				Collections.singletonList(ProjectCFType.class);

		/**
		 * getDescriptor passes NAME both as the converter name and as the single field name.
		 */
		public ProjectConverterDescriptor(String converterName, String... fieldnames) {
			super(converterName, fieldnames);
		}

		@Override
		protected List<Class<? extends CustomFieldType<?, ?>>> getCustomFieldTypes() {
			return fields;
		}

	}

}
