/*
 * Collects a check's outcome as a success flag plus validation messages tied to fields. Adding any
 * message forces success to false, so a check fails just by adding messages.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
  public static final CheckResult TRUE = new CheckResult().setSuccess(true);
  public static final CheckResult FALSE = new CheckResult().setSuccess(false);

  /**
   * Starts true, so a result that never receives a message passes.
   */
  private boolean success = true;
  private final List<ValidationExceptionMessage> validationExceptionMessages = new ArrayList<>();

  public boolean isSuccess() {
    return success;
  }

  /**
   * Returns this so the TRUE and FALSE constants can be built in one expression.
   */
  public CheckResult setSuccess(boolean success) {
    this.success = success;
    return this;
  }

  public boolean hasValidationExceptionMessages() {
    return !validationExceptionMessages.isEmpty();
  }

  public List<ValidationExceptionMessage> getValidationExceptionMessages() {
    return validationExceptionMessages;
  }

  public void addValidationExceptionMessage(ValidationExceptionMessage validationExceptionMessage) {
    validationExceptionMessages.add(validationExceptionMessage);
    setSuccess(false);
  }

  public void addValidationExceptionMessage(Field field, String messageIfOnScreen, String messageIfHidden) {
    addValidationExceptionMessage(new ValidationExceptionMessage(field, messageIfOnScreen, messageIfHidden));
  }

  /**
   * Uses the same text whether the field is on screen or hidden.
   */
  public void addValidationExceptionMessage(Field field, String message) {
    addValidationExceptionMessage(field, message, message);
  }
}
