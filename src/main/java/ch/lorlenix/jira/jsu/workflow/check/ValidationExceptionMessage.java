/*
 * Holds a field together with two message variants, one to show when the field is on screen and
 * one for when it is hidden, and none of them change after construction.
 */
package ch.lorlenix.jira.jsu.workflow.check;

import com.atlassian.jira.issue.fields.Field;

public class ValidationExceptionMessage {
  private final Field field;
  private final String messageIfOnScreen;
  private final String messageIfHidden;

  public ValidationExceptionMessage(Field field, String messageIfOnScreen, String messageIfHidden) {
    this.field = field;
    this.messageIfOnScreen = messageIfOnScreen;
    this.messageIfHidden = messageIfHidden;
  }

  public Field getField() {
    return field;
  }

  public String getMessageIfOnScreen() {
    return messageIfOnScreen;
  }

  public String getMessageIfHidden() {
    return messageIfHidden;
  }
}
