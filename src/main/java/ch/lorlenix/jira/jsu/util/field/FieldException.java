package ch.lorlenix.jira.jsu.util.field;

/**
 * Thrown when a field cannot be handled, e.g. a system field that is not supported.
 */
public class FieldException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FieldException(final String message) {
        super(message);
    }
}
