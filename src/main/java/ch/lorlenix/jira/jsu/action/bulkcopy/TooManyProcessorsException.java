/*
 * Checked exception thrown by ProcessorManager.put when the concurrent processor limit is reached.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

public class TooManyProcessorsException extends Exception {

    public TooManyProcessorsException(String message) {
        super(message);
    }
}
