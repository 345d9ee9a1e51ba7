/*
 * Jira web condition that shows a fragment only to users allowed to bulk copy. Access is granted
 * to members of the "bulkcopy-users" group, or to everyone when that group does not exist. The
 * static check can be called without a condition instance.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

@Scanned
public class UserHasBulkCopyGroupCondition extends AbstractWebCondition {

    public static final String BULK_COPY_GROUP_NAME = "bulkcopy-users";

    private final CrowdService crowdService;

    @Inject
    public UserHasBulkCopyGroupCondition(@ComponentImport CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return hasUserBulkCopyGroup(crowdService, user);
    }

    public static boolean hasUserBulkCopyGroup(CrowdService crowdService, ApplicationUser user) {
        final Group bulkCopyGroup = crowdService.getGroup(BULK_COPY_GROUP_NAME);
        // When the group is missing, this returns true even for a null user; when the group
        // exists, a null user gets false and other users need membership.
        return (bulkCopyGroup == null || (user != null && crowdService.isUserMemberOfGroup(
                ApplicationUsers.toDirectoryUser(user), bulkCopyGroup)));
    }

}
