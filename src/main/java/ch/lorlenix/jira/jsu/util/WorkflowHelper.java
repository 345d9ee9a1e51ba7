package ch.lorlenix.jira.jsu.util;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.jira.workflow.WorkflowTransitionUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Named("workflowHelper")
public class WorkflowHelper {

    /**
     * Sentinel for "leave the resolution unchanged".
     */
    public static final String RESOLUTION_NO_ACTION = "-1";
    /**
     * Sentinel for "clear the resolution".
     */
    public static final String RESOLUTION_NONE = "";

    /**
     * Result step ID used by transitions that return to the status they start from.
     */
    private static final int ANY_STATUS_TO_ITSELF_TRANSITION_STEP_ID = -1;

    private static final Logger log = Logger.getLogger(WorkflowHelper.class);

    @ComponentImport
    private final IssueService issueService;
    @ComponentImport
    private final WorkflowManager workflowManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;

    @Inject
    public WorkflowHelper(IssueService issueService, WorkflowManager workflowManager,
                          ApplicationProperties applicationProperties) {
        this.issueService = issueService;
        this.workflowManager = workflowManager;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Returns list of workflow actions for issue
     *
     * @param issue Issue
     * @param user  User
     * @return IDs of all available actions, or an empty array if they could not be determined
     */
    public int[] getAvailableWorkflowActions(Issue issue, ApplicationUser user) {
        try {
            Workflow wf = workflowManager.makeWorkflow(user);

            Project project = issue.getProjectObject();
            // The project key is null when the issue has no project.
            String projectKey = project != null ? project.getKey() : null;

            // Inputs made available to the workflow's conditions when it decides which actions are
            // available. The issue is given under both issue keys.
            Map<java.lang.String, Object> inputs = new HashMap<>();
            inputs.put("pkey", projectKey);
            inputs.put("issue", issue);
            inputs.put("originalissueobject", issue);

            return wf.getAvailableActions(getWorkflowId(issue, user), inputs);
        } catch (Exception e) {
            log.error(e);
            return new int[0];
        }
    }

    // Some issue implementations do not support getWorkflowId(); reload the issue in that case
    private long getWorkflowId(Issue issue, ApplicationUser user) {
        try {
            return issue.getWorkflowId();
        } catch (UnsupportedOperationException e) {
            // Falls back to a mutable copy of the issue obtained through IssueUtils.
            Issue issueReloaded = IssueUtils.makeIssueMutable(this.issueService, issue, user);
            return issueReloaded.getWorkflowId();
        }
    }

    /**
     * Returns map of values obtained from issue fields' methods.<br>
     * KEY - Field's ID<br>
     * VALUE - Values of the field
     *
     * @param issue            Issue
     * @param user             User
     * @param actionId         Action id
     * @param transitionComment The comment entered on the transition dialog
     * @return Map of values retieved from issue for the fields in the screen configured for the
     * transition
     */
    @SuppressWarnings("unchecked")
    public Map<java.lang.String, Object> getFieldParamsFromIssue(MutableIssue issue, ApplicationUser user,
                                                                 int actionId, String transitionComment) {
        Map<java.lang.String, Object> params = new HashMap<>();
        try {
            // The implementation is loaded by class name. If it is missing, the error is logged
            // and an empty map is returned.
            WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil) ComponentAccessor
                    .getComponentClassManager().newInstance("com.atlassian.jira.workflow.WorkflowTransitionUtilImpl");
            workflowTransitionUtil.setIssue(issue);
            workflowTransitionUtil.setUserkey(user.getKey());
            workflowTransitionUtil.setAction(actionId);
            // Without a transition screen the map stays empty, and the comment is not added
            // either.
            if(workflowTransitionUtil.hasScreen()) {
                // Load and iterate fields on the transition screen
                FieldScreenRenderer renderer = workflowTransitionUtil.getFieldScreenRenderer();
                Collection<FieldScreenRenderLayoutItem> layoutItems =
                        (Collection<FieldScreenRenderLayoutItem>) ObjectUtils.defaultIfNull(renderer != null ?
                                renderer.getAllScreenRenderItems() : null, Collections.emptyList());
                for (FieldScreenRenderLayoutItem layoutItem : layoutItems) {
                    OrderableField<?> field = layoutItem != null ? layoutItem.getOrderableField() : null;
                    if (field != null) {
                        try {
                            // Populate values for the field
                            field.populateFromIssue(params, issue);
                        } catch (Exception ex) {
                            log.warn(MessageFormat
                                            .format("Unable to populate issue ''{0}'' for field ''{1}'' parameters.",
                                                    issue.getKey(), field.getId()),
                                    ex);
                        }
                    }
                }

                // A blank comment is left out so no empty comment is submitted.
                if (StringUtils.isNotBlank(transitionComment)) {
                    params.put("comment", transitionComment);
                }
            }
        } catch (ClassNotFoundException e) {
            log.error("Unable to load class WorkflowTransitionUtilImpl");
        }

        return params;

    }

    /**
     * Returns list of workflow actions for issue that transition the Issues to the target status
     *
     * @param issue             Issue
     * @param user              User
     * @param targetStatusName  target status name result of the action (transition)
     * @return IDs of all actions meeting the criteria
     */
    public int[] getAvailableWorkflowActionsWithResult(Issue issue, ApplicationUser user, java.lang.String targetStatusName) {

        final Status currentStatus = issue.getStatus();
        final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
        final WorkflowDescriptor workflowDescriptor = jiraWorkflow.getDescriptor();

        int[] availableActions = getAvailableWorkflowActions( issue, user );
        // Sized for the worst case where every available action matches, then trimmed to the match
        // count.
        int[] actionsWithMatchingResult = new int[availableActions.length];
        int i = 0;
        for (int actionId : availableActions)
        {
            ActionDescriptor actionDescriptor = workflowDescriptor.getAction(actionId);
            // With conditional results the target step depends on runtime conditions, so it cannot
            // be read from the unconditional result alone.
            if(!actionDescriptor.getConditionalResults().isEmpty())
            {
                throw new IllegalStateException("Workflows with conditional results are not supported!");
            }
            int stepId = actionDescriptor.getUnconditionalResult().getStep();
            // A result step of -1 means the transition keeps the issue in its current status. Such
            // actions are matched against the current status below.
            if( stepId != ANY_STATUS_TO_ITSELF_TRANSITION_STEP_ID ) // if additional action type in JIRA is added this should be reviewed
            {
                StepDescriptor stepDescriptor = workflowDescriptor.getStep(stepId);
                Status linkedStatus = jiraWorkflow.getLinkedStatus(stepDescriptor);

                // The match is by exact, case-sensitive status name.
                if( linkedStatus != null && linkedStatus.getName().equals(targetStatusName)) // SUCCESS
                {
                    actionsWithMatchingResult[i] = actionId;
                    i++;
                }
            }
            else if (currentStatus != null && currentStatus.getName().equals(targetStatusName)) // Step is not defined, transition to the same status
            {
                actionsWithMatchingResult[i] = actionId;
                i++;
            }
        }

        // Example: 5 available actions with 2 matches gives an array of length 2. If the actions
        // could not be determined, the result is empty.
        return Arrays.copyOf(actionsWithMatchingResult, i);
    }

    /**
     * Returns the action descriptor for an action of the issue's workflow
     *
     * @param issue             Issue
     * @param actionId          Action Id
     */
    public ActionDescriptor getActionDescriptor(Issue issue, int actionId ) {
        final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
        final WorkflowDescriptor workflowDescriptor = jiraWorkflow.getDescriptor();

        return workflowDescriptor.getAction(actionId);
    }

    /**
     * Returns the action descriptor for a create Issue action (defined by projectId and issueTypeId)
     *
     * @param projectId             Project ID for which we need the "create issue" action
     * @param issueTypeId           Issue type ID for which we need the "create issue" action
     */
    public ActionDescriptor getActionDescriptorForCreate(long projectId, long issueTypeId) {
        // The issue type ID is looked up as a string.
        final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(projectId, Long.toString(issueTypeId));
        final WorkflowDescriptor workflowDescriptor = jiraWorkflow.getDescriptor();

        // The assert only runs with assertions enabled. Without it, an empty list makes get(0)
        // throw IndexOutOfBoundsException.
        assert workflowDescriptor.getInitialActions().size() == 1 : "Since when has JIRA several or no create transition??";
        return (ActionDescriptor) workflowDescriptor.getInitialActions().get(0);
    }

    /**
     * This method may be used to determine which issue fields need to be set prior to
     * executing the given transition and for create transitions.
     *
     * @param issue      The Issue
     * @param user       The User
     * @param actionId   ID of the action/transition
     * @return Set(String) Identifiers for the fields that must be set (or "comment") before
     *                   calling this actionId for the workflow associated to the provided issue.
     */
    @SuppressWarnings("unchecked")
    public Set<java.lang.String> getTransitionScreenFieldIds(MutableIssue issue, ApplicationUser user, int actionId) {
        Set<java.lang.String> fieldIds = new LinkedHashSet<>();
        try {
            WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil) ComponentAccessor
                    .getComponentClassManager().newInstance("com.atlassian.jira.workflow.WorkflowTransitionUtilImpl");
            workflowTransitionUtil.setIssue(issue);
            workflowTransitionUtil.setUserkey(user.getKey());
            workflowTransitionUtil.setAction(actionId);
            if(workflowTransitionUtil.hasScreen()) {
                // Load and iterate fields on the transition screen
                FieldScreenRenderer renderer = workflowTransitionUtil.getFieldScreenRenderer();
                Collection<FieldScreenRenderLayoutItem> layoutItems =
                        (Collection<FieldScreenRenderLayoutItem>) ObjectUtils.defaultIfNull(renderer != null ?
                                renderer.getAllScreenRenderItems() : null, Collections.emptyList());
                // Whenever a screen exists, "comment" is added first and so comes first in
                // iteration order. Field IDs on the screen appear in screen order, and duplicates
                // collapse.
                fieldIds.add("comment");
                for (FieldScreenRenderLayoutItem layoutItem : layoutItems) {
                    OrderableField<?> field = layoutItem != null ? layoutItem.getOrderableField() : null;
                    java.lang.String fieldId = field != null ? field.getId() : null;
                    // Layout items without a field or with a blank ID are skipped.
                    if (StringUtils.isNotBlank(fieldId)) {
                        fieldIds.add(fieldId);
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            log.error("Unable to load class WorkflowTransitionUtilImpl");
        }

        return fieldIds;

    }

    /**
     * Determines if this is a "Workflow for issue creation" transition.
     * 
     * @param transientVars Workflow transient variables
     * @return true if the transition in the transient variables is an initial action of the issue's workflow
     */
    public boolean isCreateTransition(Map<java.lang.String, Object> transientVars) {
        // Falls back to the original issue object when "issue" is not in the transient vars.
        Issue issue = (Issue) transientVars.get("issue");
        if(issue == null) {
            issue = (Issue)transientVars.get("originalissueobject");
        }
        if(issue != null) {
            try {
                // A missing or non-Integer actionId fails here. Like any other failure in the
                // check, it is logged and treated as not a create transition.
                int actionId = (Integer) transientVars.get("actionId");
                return isCreateTransition(issue, actionId);
            } catch( Throwable t ) {
                log.warn("Transition without a valid actionId");
                return false;
            }
        }

        return false;
    }

    /**
     * Determines if this is a "Workflow for issue creation" transition.
     *
     * @param issue   the Issue we want to create
     * @param actionId transition action ID
     *
     * @return true if the transition is an initial workflow action defined for this issue
     */
    public boolean isCreateTransition(Issue issue, int actionId) {
        final JiraWorkflow jiraWorkflow = workflowManager.getWorkflow(issue);
        final WorkflowDescriptor workflowDescriptor = jiraWorkflow.getDescriptor();

        // Only initial actions of the issue's workflow are found. Any other ID gives null and
        // therefore false.
        return workflowDescriptor.getInitialAction( actionId ) != null;
    }

    /**
     * Determines if given action/transition is allowed for the provided Issue.
     * @param issue      The Issue
     * @param user       The User
     * @param actionId   ID of the action/transition
     * @return true if given action/transition is allowed for the provided issue, false otherwice
     */
    public boolean isWorkflowActionAllowed(Issue issue, ApplicationUser user, int actionId) {
        // An empty list of actions, including the one returned on lookup failure, makes this
        // false.
        int[] transitionActions = getAvailableWorkflowActions(issue, user);
        for (int allowedAction : transitionActions) {
            if (actionId == allowedAction) {
                return true;
            }
        }
        return false;
    }

    /**
     * Execute a workflow action (i.e. "transition") against an Issue using the given field values,
     * completed with the issue's assignee.
     *
     * @param issue      The Issue
     * @param user       The User
     * @param actionId   ID of the action/transition
     * @param fieldParams The transition's screen field values
     * @return Set(String) identifiers for the fields that were set during the execution of the transition.
     * @throws TriggerTransitionException if the transition did not happen an exception is thrown
     */
    public Set<java.lang.String> triggerTransition(MutableIssue issue, ApplicationUser user, int actionId,
                                                   Map<java.lang.String, Object> fieldParams)
            throws TriggerTransitionException {
        return triggerTransition(issue, user, actionId, null, fieldParams);
    }

    /**
     * Execute a workflow action (i.e. "transition") against an Issue using the given field values,
     * completed with the issue's assignee and the resolution.
     *
     * @param issue      The Issue
     * @param user       The User
     * @param actionId   ID of the action/transition
     * @param resolution Resolution ID to be set (could be "" (none) "-1" (unchanged))
     * @param fieldParams The transition's screen field values
     * @return Set(String) identifiers for the fields that were set during the execution of the transition.
     * @throws TriggerTransitionException if the transition did not happen an exception is thrown
     */
    @SuppressWarnings("unchecked")
    public Set<java.lang.String> triggerTransition(MutableIssue issue, ApplicationUser user, int actionId,
                                                   java.lang.String resolution, Map<java.lang.String, Object> fieldParams)
            throws TriggerTransitionException {
        // Save the global indexing flag before anything can throw, so the finally block can
        // restore the caller's setting whether the transition succeeds or fails.
        boolean wasIndexing = ImportUtils.isIndexIssues();
        try {
            WorkflowTransitionUtil workflowTransitionUtil = (WorkflowTransitionUtil) ComponentAccessor
                    .getComponentClassManager().newInstance("com.atlassian.jira.workflow.WorkflowTransitionUtilImpl");
            workflowTransitionUtil.setIssue(issue);
            workflowTransitionUtil.setUserkey(user.getKey());
            workflowTransitionUtil.setAction(actionId);

            // Work on a copy so the caller's map is never modified. A null fieldParams is treated
            // as empty.
            Map<java.lang.String, Object> params = new HashMap<>(
                    (Map<java.lang.String, Object>) ObjectUtils.defaultIfNull(fieldParams, Collections.emptyMap()));
            // Indexing is forced on while the transition runs so the changed issue is reindexed.
            // The saved flag is put back in finally.
            ImportUtils.setIndexIssues(true);
            // add assignee to the params
            final ApplicationUser oldAssignee = issue.getAssignee();
            // The assignee is always put into the params. An existing assignee is kept. With none,
            // it stays unassigned only if unassigned issues are allowed, otherwise the acting user
            // becomes the assignee.
            if (oldAssignee != null) {
                params.put("assignee", oldAssignee.getName());
            } else {
                if (applicationProperties.getOption("jira.option.allowunassigned"))
                    params.put("assignee", null);
                else
                    params.put("assignee", user.getName());
            }
            // Resolution rules: null or "-1" leaves resolution out of the params entirely. ""
            // clears it. Any other ID is used only when the issue has no resolution yet.
            if (resolution != null && !RESOLUTION_NO_ACTION.equals(resolution)) {
                if (RESOLUTION_NONE.equals(resolution)) {
                    params.put("resolution", "");
                } else {
                    // if there is already a resolution assigned, use the same
                    if (issue.getResolution() == null) {
                        params.put("resolution", resolution);
                    } else {
                        // An existing resolution wins over the requested one. Example: the issue
                        // is resolved as "1" and "3" is passed, so "1" is sent.
                        params.put("resolution", issue.getResolution().getId());
                    }
                }
            }

            workflowTransitionUtil.setParams(params);
            ErrorCollection validateErrorCollection = workflowTransitionUtil.validate();
            if (validateErrorCollection.hasAnyErrors()) {
                throw new TriggerTransitionException(TriggerTransitionException.TYPE.VALIDATE, issue, actionId,
                        validateErrorCollection);
            }
            // Progress runs only after validation returned no errors.
            ErrorCollection progressErrorCollection = workflowTransitionUtil.progress();
            if (progressErrorCollection.hasAnyErrors()) {
                throw new TriggerTransitionException(TriggerTransitionException.TYPE.PROGRESS, issue, actionId,
                        progressErrorCollection);
            }

            // Returns the submitted keys, which always include "assignee" and include "resolution"
            // when it was set.
            return new HashSet<>(params.keySet());
        } catch (TriggerTransitionException t) {
            // Already-typed failures are rethrown unchanged so callers still see VALIDATE or
            // PROGRESS. Any other Throwable, including Errors, is wrapped below.
            throw t;
        } catch (Throwable t) {
            throw new TriggerTransitionException(issue, actionId, t);
        } finally {
            ImportUtils.setIndexIssues(wasIndexing);
        }
    }

}
