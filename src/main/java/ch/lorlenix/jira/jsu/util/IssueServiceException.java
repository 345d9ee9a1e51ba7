/*
 * Exception for failed issue service calls that carries the service's error collection and adds
 * its contents to the message. getMessage starts from the base message and, when the collection
 * reports any errors, adds a bracketed part listing field errors as key: value and then general
 * error messages, all separated by "; ".
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class IssueServiceException extends BaseException {

    private static final long serialVersionUID = 1L;

    private final ErrorCollection errorCollection;

    public IssueServiceException(final ErrorCollection errorCollection) {
        this(errorCollection, null);
    }

    public IssueServiceException(final ErrorCollection errorCollection, final String message) {
        super(message);
        this.errorCollection = errorCollection;
    }

    /**
     * Example: field error summary with value required plus the message No permission give "<base
     * message> [summary: required; No permission]". A null base message is written as the text
     * null by StringBuilder.
     */
    @Override
    public String getMessage() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.getMessage());
        if (this.errorCollection != null && this.errorCollection.hasAnyErrors()) {
            sb.append(" [");
            Map<String, String> errors = this.errorCollection.getErrors();
            if (errors != null && !errors.isEmpty()) {
                Iterator<String> iterate = errors.keySet().iterator();
                while (iterate.hasNext()) {
                    final String key = iterate.next();
                    sb.append(key).append(": ").append(errors.get(key));
                    if (iterate.hasNext()) {
                        sb.append("; ");
                    }
                }
            }
            Collection<String> errorMessages = this.errorCollection.getErrorMessages();
            if (errorMessages != null && !errorMessages.isEmpty()) {
                // The separator between the two groups is added only when field errors were
                // written, so no leading "; " appears inside the brackets.
                if (errors != null && !errors.isEmpty()) {
                    sb.append("; ");
                }
                Iterator<String> iterate = errorMessages.iterator();
                while (iterate.hasNext()) {
                    sb.append(iterate.next());
                    if (iterate.hasNext()) {
                        sb.append("; ");
                    }
                }
            }
            sb.append("]");
        }
        return sb.toString();
    }

}
