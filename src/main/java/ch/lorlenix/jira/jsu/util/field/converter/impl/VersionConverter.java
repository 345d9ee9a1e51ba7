/*
 * Converts version field values between version names and ids, and maps or creates versions when
 * values move to another project. Version ids belong to a project, so convertSame replaces each
 * source id with the id of the same-named version in the destination project. createDestValue
 * copies versions missing from the destination into it. Because convertSame throws when a
 * destination version with that name is absent, those versions must already exist there when it
 * runs. The descriptor binds the converter to the "versions" and "fixVersions" fields and to
 * VersionCFType custom fields.
 */
package ch.lorlenix.jira.jsu.util.field.converter.impl;

import ch.lorlenix.jira.jsu.util.field.converter.ConverterDescriptor;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterException;
import ch.lorlenix.jira.jsu.util.field.converter.FieldContext;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class VersionConverter extends AbstractSimpleConverter {

	public static final String NAME = "version";

	private final VersionManager versionManager;

	public VersionConverter(VersionManager versionManager) {
		super(NAME);
		this.versionManager = versionManager;
	}

	@Override
	public ConverterDescriptor getDescriptor() {
		return new VersionConverterDescriptor(NAME);
	}

	@Override
	public Map<String, String[]> convertSame(FieldContext context, Map<String, String[]> source) {
		// Within one project the source ids remain valid, so the input map itself is returned
		// unchanged.
		if (context.isSourceAndDestProjectTheSame()) {
			return source;
		}
		// Every key of the source map is kept; only its array of ids is rewritten.
		final Map<String, String[]> destValues = new HashMap<>(source.size());
		for (String key : source.keySet()) {
			final String[] sourceValue = source.get(key);
			final String[] destValue = new String[sourceValue.length];
			final List<Version> sourceVersions = new ArrayList<>(
					this.versionManager.getVersions(this.stringArrayToLongList(context, sourceValue)));
			for (int i = 0; i < sourceVersions.size(); i++) {
				final Version sourceVersion = sourceVersions.get(i);
				// Matching is by name within the destination project: source version "2.0" with id
				// 10100 in one project maps to the id of the "2.0" version in the destination, say
				// 10205.
				final Version destVersion =
						this.versionManager.getVersion(context.getDestProjectId(), sourceVersion.getName());
				if (destVersion == null) {
					throw new ConverterException(context, "Project Version '" + sourceVersion.getName()
							+ "' does not exists for project id = " + context.getDestProjectId());
				}
				// Objects.toString yields null for a null id instead of the text "null".
				destValue[i] = Objects.toString(destVersion.getId(), null);
			}
			destValues.put(key, destValue);
		}
		return destValues;
	}

	/**
	 * Copies name, start and release dates, description and released flag into the destination
	 * project; CreateException is left to createDestValue to wrap.
	 */
	private void createCopy(Version version, long destProjectId) throws CreateException {
		this.versionManager.createVersion(version.getName(), version.getStartDate(), version.getReleaseDate(),
				version.getDescription(), destProjectId, null, version.isReleased());
	}

	@Override
	protected String convertFromTextToId(Field field, long projectId, String issueTypeId, String value) {
		// The lookup is scoped to projectId, so a version with the same name in another project is
		// not found.
		Version v = this.versionManager.getVersion(projectId, value);
		if (v == null) {
			throw new ConverterException(field, projectId,
					"Unable to find Version with name=" + value + " for project id=" + projectId);
		}
		return Objects.toString(v.getId(), null);
	}

	@Override
	protected String convertFromIdToText(Field field, long projectId, String issueTypeId, String value) {
		try {
			// A ConverterException raised for a missing version passes through, because the
			// handler below catches only NumberFormatException.
			Version v = this.versionManager.getVersion(Long.parseLong(value));
			if (v == null) {
				throw new ConverterException(field, projectId, "Unable to find Version with id=" + value);
			}
			return v.getName();
		} catch (NumberFormatException nfe) {
			throw new ConverterException(field, projectId, "Version '" + value + "' is not a valid number!");
		}
	}

	public static class VersionConverterDescriptor extends FieldnamesConverterDescriptor {

		/**
		 * Only VersionCFType custom fields match this descriptor.
		 */
		private static final List<Class<? extends CustomFieldType<?, ?>>> fieldTypes =
				Collections.singletonList(VersionCFType.class);

		public VersionConverterDescriptor(String name) {
			// The field names are fixed here, and the name argument only labels the converter.
			super(name, new String[] {"versions", "fixVersions",});
		}

		@Override
		protected List<Class<? extends CustomFieldType<?, ?>>> getCustomFieldTypes() {
			return fieldTypes;
		}
	}

	@Override
	public void createDestValue(Field field, long destProjectId, Map<String, String[]> source) {
		for (Map.Entry<String, String[]> entry : source.entrySet()) {
			// A null array counts as empty, and blank entries are skipped below, so absent or
			// empty values create nothing.
			String[] sourceValues =
					ObjectUtils.defaultIfNull(entry.getValue(), ArrayUtils.EMPTY_STRING_ARRAY);
			for (String sourceValue : sourceValues) {
				if (StringUtils.isBlank(sourceValue)) {
					continue;
				}
				try {
					Version sourceVersion = versionManager.getVersion(Long.parseLong(sourceValue));
					if (sourceVersion == null) {
						throw new ConverterException(field, destProjectId,
								"Version '" + sourceValue + "' not found!");
					}
					// copy the version into the destination project if none exists with its name
					Version existingVersion =
							versionManager.getVersion(destProjectId, sourceVersion.getName());
					// Only names missing in the destination are copied, so calling this repeatedly
					// with the same values never creates a second version of the same name.
					if (existingVersion == null) {
						try {
							createCopy(sourceVersion, destProjectId);
						} catch (CreateException e) {
							// The message names the version and destination project, but the
							// CreateException is not attached to it.
							throw new ConverterException(field, destProjectId,
									"Version '" + sourceVersion.getName()
											+ "' could not be created in destination project "
											+ destProjectId);
						}
					}
				} catch (NumberFormatException nfe) {
					// Raised for a non-blank id that is not a valid long, for example "abc".
					throw new ConverterException(field, destProjectId,
							"Version '" + sourceValue + "' is not a valid number!");
				}
			}
		}
	}


}
