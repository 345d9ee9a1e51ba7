package ch.lorlenix.jira.jsu.util;

/**
 * Checked base of the plug-in's own exceptions. Subclasses may override getMessage to add details.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BaseException(final String message) {
        super(message);
    }
}
