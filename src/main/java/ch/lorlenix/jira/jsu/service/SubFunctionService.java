package ch.lorlenix.jira.jsu.service;

import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.config.ModuleConfig;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.json.simple.parser.ParseException;

/**
 * Service for handling the subfunctions
 */
public interface SubFunctionService {

    /**
     * Parses a json config containing a subfunction config into a list of Subfunctions
     * @param jsonString the json blob which contains a subfunction config
     * @param destIssue the issue on which the subfunctions should adhere too
     * @param user the user doing the operation
     * @param triggeringIssue the issue which caused the trigger (might be the same as the destination issue)
     * @param issueChangeHolder the changeholder for holding the changes to all MutableIssues
     * @param executingModuleKey Key to the voluntary handler for this config.
     * @return a list of subfunctions constructed with the parameters of this operation
     * @throws ParseException
     */
    public List<SubFunction> getSubFunctionsFromConfig(String jsonString, MutableIssue destIssue, ApplicationUser user, Issue triggeringIssue, IssueChangeHolder issueChangeHolder, String executingModuleKey) throws ParseException;

    /**
     * Applies the subfunctions from the list
     * @param lst list of subfunction to be applied on the mutableIssue object
     * @param storeImmediately if set to true, the result will be stored immediately on the issue, otherwise the user is required to store the results on his own
     * @return a list of subfunctions which could not be applied correctly
     */
    public List<SubFunction> apply(List<SubFunction> lst, boolean storeImmediately);

    /**
     * Returns the user available subfunctions and their own corresponding view config
     * @param moduleId the keys are required to properly instantiate the config
     * @return a list of module configs describing their ui conditions
     */
    public List<ModuleConfig> getSubFunctionViewConfig(String moduleId);

    /**
     * Applies the destination issue to all subfunctions.
     * @param lst
     * @param issue
     */
    public void setDestinationIssue(final List<SubFunction> lst, final MutableIssue issue);
}
