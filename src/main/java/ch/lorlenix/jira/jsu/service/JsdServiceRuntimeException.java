package ch.lorlenix.jira.jsu.service;

/**
 * Unchecked counterpart of JsdServiceException, for failures that need not appear in method
 * signatures.
 */
public class JsdServiceRuntimeException extends RuntimeException {

    /**
     * Constructor
     * @param message
     */
    public JsdServiceRuntimeException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param message
     * @param cause
     */
    public JsdServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
