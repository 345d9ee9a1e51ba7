/*
 * Checked exception offering four constructors (none, message, cause, message plus cause), each
 * passed straight to the Exception superclass.
 */
package ch.lorlenix.jira.jsu.util.field.exception;

public class ValueLookupException extends Exception {

  public ValueLookupException() {
    super();
  }

  public ValueLookupException(String message) {
    super(message);
  }

  public ValueLookupException(String message, Throwable cause) {
    super(message, cause);
  }

  public ValueLookupException(Throwable cause) {
    super(cause);
  }
}
