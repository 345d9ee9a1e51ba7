/*
 * Collects validation errors during a transition check and then raises them as a single
 * InvalidInputException. A field is attached to an error only for transitions shown on a screen;
 * otherwise only the message is used.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.fields.Field;
import com.opensymphony.workflow.InvalidInputException;

import java.util.ArrayList;
import java.util.List;

public class ValidatorErrorsBuilder {
  /**
   * These two lists are kept in step: index i in fields and messages describes the same error, and
   * a null field means a general error.
   */
  private List<Field> fields = new ArrayList<Field>();
  private List<String> messages = new ArrayList<String>();
  private boolean forScreen;

  /**
   *
   * @param forScreen true for transitions on screens or false for screenless ones
   */
  public ValidatorErrorsBuilder(boolean forScreen) {
    this.forScreen = forScreen;
  }

  public void addError(Field field, String message) {
    fields.add(field);
    messages.add(message);
  }

  public void addError(String message) {
    addError(null, message);
  }

  /**
   * Does nothing when there are no errors. A single error throws an exception built from that one
   * error, while two or more are all added to one exception, which is then thrown.
   */
  public void process() throws InvalidInputException {
    if (fields.size() == 0) {
      return;
    }
    if (fields.size() == 1) {
      Field f = fields.get(0);
      String m = messages.get(0);
      if (f != null && forScreen) {
        throw new InvalidInputException(f.getId(), m);
      } else {
        throw new InvalidInputException(m);
      }
    } else {
      InvalidInputException e = new InvalidInputException();
      for (int i = 0; i < fields.size(); i++) {
        Field f = fields.get(i);
        String m = messages.get(i);
        if (f != null && forScreen) {
          e.addError(f.getId(), m);
        } else {
          e.addError(m);
        }
      }
      throw e;
    }
  }
}
