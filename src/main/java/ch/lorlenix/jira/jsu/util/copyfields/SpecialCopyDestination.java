package ch.lorlenix.jira.jsu.util.copyfields;

/**
 * <p>Describes the special copy destinations enumeration.</p>
 *
 */
public enum SpecialCopyDestination
{
    NEW_COMMENT,
    NEW_INTERNAL_COMMENT;
}
