/*
 * Turns the older single link-end setting into the scope keys. A saved but blank
 * field.linkEndConfigId means no scope. A non-blank value means issue-linking scope from the issue
 * in transition to that link end, with its id copied into scopeDestination-linkEnd.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CreateLinkedIssueWorkflowParamsConverterTo2dot1dot0 implements WorkflowParamsConverter {

    public static final String SINCE_VERSION = "2.1.0";
    private static final String OLD_PARAM_LINK_END = "field.linkEndConfigId";


    @Override
    public String getSinceVersion() {
        return SINCE_VERSION;
    }

    @Override
    public Map<String, String> convertSavedParams(Map<String,?> args) {
        final Map<String,String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

        // Without the old key, only the string conversion is applied and no scope keys are added.
        if (!args.containsKey(OLD_PARAM_LINK_END) ) {
            return newArgs;
        }

        // Read from the raw arguments and cast, so a non-String value here would throw
        // ClassCastException.
        final String oldLinkEnd = (String) args.get(OLD_PARAM_LINK_END);
        // Blank covers null, empty and whitespace-only values; all of them give scope NONE and
        // still set the issue in transition as the source.
        if (StringUtils.isBlank(oldLinkEnd)) {
            newArgs.put("scopeType", ScopeType.NONE.name());
            newArgs.put("source-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
        } else {
            // For example, a saved link end "10200" gives scopeType ISSUE_LINKING, a LINK_END
            // destination target and scopeDestination-linkEnd "10200".
            newArgs.put("scopeType", ScopeType.ISSUE_LINKING.name());
            newArgs.put("source-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
            newArgs.put("destination-scopeTarget", ScopeTarget.LINK_END.name());
            newArgs.put("scopeDestination-linkEnd", newArgs.get(OLD_PARAM_LINK_END));
        }

        return newArgs;
    }
}
