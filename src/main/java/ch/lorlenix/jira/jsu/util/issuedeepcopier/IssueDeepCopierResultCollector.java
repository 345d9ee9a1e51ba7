/*
 * Gathers error messages from a deep copy into an in-memory list that callers read afterwards. The
 * two-argument error appends the exception's message and logs the full exception at debug level; a
 * null exception falls back to the plain message. issueCreated does nothing here.
 */
package ch.lorlenix.jira.jsu.util.issuedeepcopier;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class IssueDeepCopierResultCollector {
  private List<String> errors = new ArrayList<String>();
  private static final Logger log = Logger.getLogger(IssueDeepCopierResultCollector.class);

  public boolean hasErrors() {
    return errors.size() > 0;
  }

  public List<String> getErrors() {
    // Returns the live list, so changes by callers affect this collector.
    return errors;
  }

  public void error(final String message) {
    errors.add(message);
  }

  public void error(final String message, final Exception exception) {
    if (exception == null) {
      error(message);
    } else {
      errors.add(message + " - " + exception.getMessage());
      if (log.isDebugEnabled()) {
        log.debug(message, exception);
      }
    }
  }

  public void issueCreated(Issue oldIssue, Issue newIssue) {
  }
}
