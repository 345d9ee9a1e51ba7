/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.issue.vote;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VoteManager {

    private final Map<Long, List<ApplicationUser>> votersByIssueId = new HashMap<>();

    /** Records the user's vote for the issue; false if the user had voted already. */
    public boolean addVote(ApplicationUser user, Issue issue) {
        List<ApplicationUser> voters = votersByIssueId.computeIfAbsent(issue.getId(), id -> new ArrayList<>());
        if (voters.contains(user)) {
            return false;
        }
        return voters.add(user);
    }

    /** The users who voted for the issue, in the order they voted. */
    public List<ApplicationUser> getVotersFor(Issue issue, Locale usersLocale) {
        return new ArrayList<>(votersByIssueId.getOrDefault(issue.getId(), new ArrayList<>()));
    }
}
