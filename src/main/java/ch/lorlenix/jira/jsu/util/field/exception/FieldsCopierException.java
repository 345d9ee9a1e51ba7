/*
 * Checked exception built from a message, optionally wrapping the cause behind it.
 */
package ch.lorlenix.jira.jsu.util.field.exception;

public class FieldsCopierException extends Exception {
    public FieldsCopierException(String message) {
        super(message);
    }

    public FieldsCopierException(String message, Throwable cause) {
        super(message, cause);
    }
}
