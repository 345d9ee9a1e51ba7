package ch.lorlenix.jira.jsu.util.field.exception;

/**
 * Thrown when a value cannot be converted into the type a field expects.
 */
public class TypeMismatchException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeMismatchException(final String message) {
        super(message);
    }

    public TypeMismatchException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
