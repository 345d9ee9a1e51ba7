package ch.lorlenix.jira.jsu.service;

/**
 * Checked failure from service desk access; callers must catch or declare it.
 */
public class JsdServiceException extends Exception {

    /**
     * Constructor
     * @param message
     */
    public JsdServiceException(String message) {
        super(message);
    }

    /**
     * Constructor
     * @param message
     * @param cause
     */
    public JsdServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
