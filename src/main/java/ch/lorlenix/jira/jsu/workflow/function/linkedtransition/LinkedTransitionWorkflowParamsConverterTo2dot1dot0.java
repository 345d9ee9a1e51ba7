/*
 * Upgrades saved params from before 2.1.0 by mapping the old single linkEnd value onto the
 * issue-linking scope params. The issue in transition becomes the source, and the link end becomes
 * the destination with the old linkEnd value.
 */
package ch.lorlenix.jira.jsu.workflow.function.linkedtransition;

import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

public class LinkedTransitionWorkflowParamsConverterTo2dot1dot0 implements WorkflowParamsConverter {

    public static final String OLD_PARAM_LINK_END = "linkEnd";

    public static final String SINCE_VERSION = "2.1.0";

    @Override
    public Map<String, String> convertSavedParams(Map<String, ?> args) {
        Map<String, String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

        // This runs only when the old key is present and at least one of the four scope keys is
        // missing; then all four are written, replacing any that already existed, and linkEnd
        // itself is kept.
        if (
            args.containsKey(OLD_PARAM_LINK_END) &&
            (!newArgs.containsKey("scopeType") ||
                !newArgs.containsKey("source-scopeTarget") ||
                !newArgs.containsKey("destination-scopeTarget") ||
                !newArgs.containsKey("scopeDestination-linkEnd"))
            ) {
            newArgs.put("scopeType", ScopeType.ISSUE_LINKING.name());
            newArgs.put("source-scopeTarget", ScopeTarget.ISSUE_IN_TRANSITION.name());
            newArgs.put("destination-scopeTarget", ScopeTarget.LINK_END.name());
            newArgs.put("scopeDestination-linkEnd", newArgs.get(OLD_PARAM_LINK_END));
        }

        return newArgs;
    }

    @Override
    public String getSinceVersion() {
        return SINCE_VERSION;
    }
}
