/*
 * Holds the inputs of one copy, from a field of a source issue to a field in a destination project
 * and issue type, and resolves the two field ids to Field objects through the FieldManager only
 * when first asked. Ids the manager does not know are tried as special copy sources or
 * destinations and wrapped in a small Field; any other id raises a RuntimeException. The source
 * project and issue type are read from the source issue, so the comparison methods need a non-null
 * sourceIssue.
 */
package ch.lorlenix.jira.jsu.util.field.converter;

import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopyDestination;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;

public class FieldContext {

	private final FieldManager fieldManager;

	private final String sourceFieldId;
	private final String destFieldId;
	private final Issue sourceIssue;
	private final long destProjectId;
	private final String destIssueTypeId;
	private final boolean createDestValue;

	/**
	 * Null until the matching getter first resolves it, then reused. A failed lookup leaves it
	 * null, so the next call tries again.
	 */
	private transient Field sourceField;
	private transient Field destField;

	public FieldContext(FieldManager fieldManager, String sourceFieldId, String destFieldId, Issue sourceIssue, long destProjectId, String destIssueTypeId, boolean createDestValue) {
		super();

		this.fieldManager = fieldManager;
		this.sourceFieldId = sourceFieldId;
		this.destFieldId = destFieldId;
		this.sourceIssue = sourceIssue;
		this.destProjectId = destProjectId;
		this.destIssueTypeId = destIssueTypeId;
		this.createDestValue = createDestValue;
	}

	public final String getSourceFieldId() {
		return sourceFieldId;
	}

	public final String getDestFieldId() {
		return destFieldId;
	}

	public final Issue getSourceIssue() {
		return sourceIssue;
	}

	/**
	 * Not stored; taken from the source issue on each call.
	 */
	public final long getSourceProjectId() {
		return sourceIssue.getProjectId();
	}

	public final long getDestProjectId() {
		return destProjectId;
	}

	public final String getDestIssueTypeId() {
		return destIssueTypeId;
	}

	public boolean isCreateDestValue() {
		return createDestValue;
	}

	public Field getSourceField() {
		if (sourceField == null) {
			sourceField = fieldManager.getField(sourceFieldId);
			// The id is read as the name of a SpecialCopySource constant. valueOf throws
			// IllegalArgumentException for a name outside the enum, and that becomes the "does not
			// exists" error. The RuntimeException from the default branch is not an
			// IllegalArgumentException, so it passes through the catch unchanged.
			if (sourceField == null) {
				// may be a special copy
				try {
					// if this throw an IllegalArgumentException the field does
					// not exists!
					switch (SpecialCopySource.valueOf(sourceFieldId)) {
					case DEFAULT_VALUE:
						sourceField = new SpecialCopySourceField(sourceFieldId, "Default Value");
						break;
					case EMPTY:
						sourceField = new SpecialCopySourceField(sourceFieldId, "Empty Value");
						break;
					case TRANSITION_COMMENT:
						sourceField = new SpecialCopySourceField(sourceFieldId, "Transition Comment");
						break;

					case LAST_COMMENT:
						sourceField = new SpecialCopySourceField(sourceFieldId, "Last Comment");
						break;

					default:
						throw new RuntimeException("field with id=" + sourceFieldId + " is not supported as source field!");
					}
				} catch (IllegalArgumentException iae) {
					throw new RuntimeException("field with id=" + sourceFieldId + " does not exists!");
				}
			}
		}
		return sourceField;
	}

	public Field getDestField() {
		if (destField == null) {
			destField = fieldManager.getField(destFieldId);
			// Works the same way as the source lookup, but uses SpecialCopyDestination names. Both
			// destination constants are wrapped in the same SpecialCopySourceField class.
			if (destField == null) {
				// may be a special copy
				try {
					// if this throw an IllegalArgumentException the field does
					// not exists!
					switch (SpecialCopyDestination.valueOf(destFieldId)) {
					case NEW_COMMENT:
						destField = new SpecialCopySourceField(destFieldId, "New Comment");
						break;
					case NEW_INTERNAL_COMMENT:
						destField = new SpecialCopySourceField(destFieldId, "New Internal Note");
						break;
					default:
						throw new RuntimeException("field with id=" + destFieldId + " is not supported as destination field!");
					}
				} catch (IllegalArgumentException iae) {
					throw new RuntimeException("field with id=" + destFieldId + " does not exists!");
				}
			}
		}
		return destField;
	}

	public boolean isSourceAndDestProjectTheSame() {
		return (sourceIssue.getProjectId() == destProjectId);
	}

	public boolean isSourceAndDestIssueTypeTheSame() {
		// Calls equals on the source issue's type id, so that id must be non-null.
		return (sourceIssue.getIssueTypeId().equals(destIssueTypeId));
	}

	/**
	 * @return true: if the {@link Field} to copy from is a multiple selectable
	 *         field, false: otherwise
	 */
	public boolean isSourceFieldMultiple() {
		return isFieldMultiple(getSourceField());
	}

	/**
	 * @return true: if the {@link Field} to copy to is a multiple selectable
	 *         field, false: otherwise
	 */
	public boolean isDestFieldMultiple() {
		return isFieldMultiple(getDestField());
	}

	/**
	 * @return true: if the {@link Field} is a multiple selectable field, false:
	 *         otherwise
	 */
	public static boolean isFieldMultiple(Field field) {
		// A custom field counts as multiple when its type is a multi-value type or a cascading
		// select, so a cascading select returns true.
		if (field instanceof CustomField) {
			final CustomFieldType customFieldType = ((CustomField) field).getCustomFieldType();
			return (customFieldType instanceof AbstractMultiCFType) || (customFieldType instanceof CascadingSelectCFType);
		} else {
			// system fields: multiple ones are recognized by their id
			String fieldId = field.getId();
			return ("versions".equals(fieldId)) || ("components".equals(fieldId)) || ("fixVersions".equals(fieldId)) || ("labels".equals(fieldId));
		}

	}

	@Override
	public String toString() {
		final StringBuilder buffer = new StringBuilder("FieldContext [");
		buffer.append("sourceFieldId=").append(sourceFieldId);
		buffer.append(",destFieldId=").append(destFieldId);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Inner class that stands in as a Field for special copy ids. It exposes only an id and a
	 * display name, and returns the display name as its name key as well.
	 */
	class SpecialCopySourceField implements Field {

		private final String id;
		private final String name;

		public SpecialCopySourceField(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String getId() {
			return this.id;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public String getNameKey() {
			return this.name;
		}

		@Override
		public int compareTo(Object o) {
			// Special fields are ordered by id. Any other object gives -1, which places this field
			// first.
			if (o instanceof SpecialCopySourceField) {
				return this.getId().compareTo(((SpecialCopySourceField) o).getId());
			} else {
				return -1;
			}
		}

	}

}
