/*
 * Converts priority values between name and id through ConstantsManager. Going from name to id
 * scans all priorities regardless of project or issue type. Going from id to name also asks
 * PriorityService whether the priority is valid for the given project and issue type, and it fails
 * if not.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.service.PriorityService;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.priority.Priority;

import java.util.Collection;

/**
 * Priority Field Converter
 */
public class SystemPriorityConverter extends AbstractSimpleConverter {

	public static final String NAME = "priority";

	private final ConstantsManager constantsManager;

	private final PriorityService priorityService;

	public SystemPriorityConverter(ConstantsManager constantsManager, PriorityService priorityService) {
		super(NAME);
		this.constantsManager = constantsManager;
		this.priorityService = priorityService;
	}

	@Override
	public ConverterDescriptor getDescriptor() {
		return new FieldnamesConverterDescriptor(NAME, NAME);
	}

	@Override
	protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		// no issue type and project for system fields, get destination issue
		// type
		final Collection<Priority> priorities = constantsManager.getPriorities();
		for (Priority p : priorities) {
			if (value.equals(p.getName())) {
				return p.getId();
			}
		}
		// Thrown only after every priority was checked without a name match.
		throw new ConverterException(field, projectId, "Unable to find Priority with name=" + value);
	}

	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		Priority p = this.constantsManager.getPriorityObject(value);
		// An unknown id and a priority that PriorityService rejects for this project and issue
		// type produce the same message, so the message alone does not show which check failed.
		if (p == null || !priorityService.isPriortiyValidFor(p, projectId, issueTypeId)) {
			throw new ConverterException(field, projectId, "Unable to get Priority with id=" + value);
		}
		return p.getName();
	}

}
