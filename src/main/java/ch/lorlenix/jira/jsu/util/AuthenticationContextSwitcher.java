package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

/**
 * Helper class that enable calling code to safely switch a users execution
 * context to another user based on whether switching the user context is
 * possible and necessary and if not gracefully returning to the executing
 * entities user context.
 * 
 * Important: Always use within try-with-resources block
 * 
 */

public class AuthenticationContextSwitcher implements AutoCloseable {
	private final JiraAuthenticationContext authContext;
	private final ApplicationUser originalUser;
	private final ApplicationUser callerUser;
	/**
	 * Set only when a different, non-null user was installed; close restores the original user
	 * only then.
	 */
	private boolean switched;

	public AuthenticationContextSwitcher(final JiraAuthenticationContext jiraAuthenticationContext,
			final ApplicationUser callerUser, final ApplicationUser switchToUser) {
		this.authContext = jiraAuthenticationContext;
		this.originalUser = this.authContext.getLoggedInUser();
		this.callerUser = callerUser;
		// A null target or the user already logged in leaves the context untouched.
		if (switchToUser != null && !switchToUser.equals(this.originalUser)) {
			this.authContext.setLoggedInUser(switchToUser);
			this.switched = true;
		}
	}

	public ApplicationUser getOriginalUser() {
		return this.originalUser;
	}

	public ApplicationUser getExecutionUser() {
		// Without a switch this returns the caller user, not the currently logged-in user, which
		// may differ.
		return this.switched ? this.authContext.getLoggedInUser() : callerUser;
	}

	@Override
	public void close() {
		if (this.switched) {
			this.authContext.setLoggedInUser(this.originalUser);
		}
	}
}
