package ch.lorlenix.jira.jsu.util.copyfields;

/**
 * <p>Describes the enumeration of special field content (fields that contain more than just the fields value).</p>
 *
 */
public enum SpecialCopySource
{
    /**
     * Constant names act as configured source field ids through valueOf, so renaming one changes
     * which ids are treated as special.
     */
    DEFAULT_VALUE,
    EMPTY,
    TRANSITION_COMMENT,
    LAST_COMMENT;
}
