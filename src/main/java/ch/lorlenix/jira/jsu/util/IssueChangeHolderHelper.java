/*
 * Tells whether a transition needs its own issue change holder: on create, once the transitioning
 * issue already has an id; otherwise when the two issues' keys differ.
 */
package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.issue.Issue;

public final class IssueChangeHolderHelper {

    public static boolean isOwnIssueChangeHolderRequired(boolean isCreateTransition, final Issue issueInTransition, final Issue destinationIssue) {
        boolean ownIssueChangeHolderRequired;
        if (isCreateTransition) {
            ownIssueChangeHolderRequired = null != issueInTransition.getId();
        } else {
            // required if the destination issue is not the issue in transition
            ownIssueChangeHolderRequired = !issueInTransition.getKey().equals(destinationIssue.getKey());
        }
        return ownIssueChangeHolderRequired;
    }
}
