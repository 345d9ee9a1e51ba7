/*
 * Serves JSON arrays of the field ids that a FieldsRequiredValidator demands, either for one
 * workflow transition of an existing issue or for the create transition of a project and issue
 * type. Each endpoint resolves its target and checks the caller's browse permission, then the
 * transition or create permission. It then asks WorkflowHelper for the matching ActionDescriptor
 * and hands that to a shared helper. The helper scans the action's validators, splits each
 * matching validator's stored field list with WorkflowUtils and merges the ids without duplicates.
 */
package ch.lorlenix.jira.jsu.rest.workflow;

import ch.lorlenix.jira.jsu.util.WorkflowHelper;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/workflow/fieldsrequired")
public class FieldsRequiredRestService {

    private final IssueManager issueManager;

    private final PermissionManager permissionManager;

    private final ProjectManager projectManager;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final WorkflowUtils workflowUtils;

    private final WorkflowHelper workflowHelper;

    /**
     * The four Jira managers are imported from the host through ComponentImport, while
     * WorkflowUtils and WorkflowHelper are passed in without it.
     */
    public FieldsRequiredRestService(
            @ComponentImport IssueManager issueManager,
            @ComponentImport PermissionManager permissionManager,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            WorkflowUtils workflowUtils,
            WorkflowHelper workflowHelper) {

        this.issueManager = issueManager;
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.workflowUtils = workflowUtils;
        this.workflowHelper = workflowHelper;
    }

    /**
     * Answers 200 with the id array and 403 when the user may browse but not transition the issue;
     * every other failure gives 400.
     */
    @GET
    @AnonymousAllowed
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/transition/{issueId}/{actionId}")
    public Response getRequiredFieldsForTransition(@PathParam("issueId") long issueId, @PathParam("actionId") int actionId) {
        Issue issue = issueManager.getIssueObject(issueId);
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();

        // An unknown issue id or a non-positive action id ends the request before any permission
        // check.
        if (issue == null || actionId <= 0) {
            return Response.status(400).build();
        } else if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            if (!permissionManager.hasPermission(ProjectPermissions.TRANSITION_ISSUES, issue, user)) {
                return Response.status(403).build();
            }

        } else {
            // Without browse permission the answer is also 400, the same as for a missing issue,
            // not 403.
            return Response.status(400).build();
        }
        ActionDescriptor actionDescriptor = workflowHelper.getActionDescriptor(issue, actionId);
        // When the helper finds no action for this id on the issue, it returns null, and that is
        // answered with 400.
        if (actionDescriptor == null) {
            return Response.status(400).build();

        } else {
            String[] fieldIds = extractRequiredFieldsFromOurValidator(actionDescriptor);
            // The body is the id array, which is empty when the action has no matching validator.
            return Response.ok(fieldIds).build();
        }
    }

    /**
     * Uses the same status scheme as the transition endpoint, but the permissions are checked
     * against the project, with CREATE_ISSUES in place of TRANSITION_ISSUES.
     */
    @GET
    @AnonymousAllowed
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Path("/create/{projectId}/{issueTypeId}")
    public Response getRequiredFieldsForCreate(@PathParam("projectId") long projectId, @PathParam("issueTypeId") int issueTypeId) {
        ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
        Project project = projectManager.getProjectObj(projectId);

        // The project must exist and the issue type id, read as an int, must be positive.
        if (project == null || issueTypeId <= 0) {
            return Response.status(400).build();
        } else if (permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            if (!permissionManager.hasPermission(ProjectPermissions.CREATE_ISSUES, project, user)) {
                return Response.status(403).build();
            }
        } else {
            return Response.status(400).build();
        }

        ActionDescriptor actionDescriptor = workflowHelper.getActionDescriptorForCreate(projectId, issueTypeId);
        if (actionDescriptor == null) {
            return Response.status(400).build();

        } else {
            String[] fieldIds = extractRequiredFieldsFromOurValidator(actionDescriptor);
            return Response.ok(fieldIds).build();
        }
    }

    /**
     * Collects ids only from validators whose class.name argument equals FieldsRequiredValidator's
     * class name. For example, if two such validators yield a, b and b, c, the result holds a, b
     * and c once each, in no fixed order.
     */
    private String[] extractRequiredFieldsFromOurValidator(ActionDescriptor actionDescriptor) {
        Set<String> collectedFieldIds = new HashSet<String>();

        List<ValidatorDescriptor> validators = actionDescriptor.getValidators();
        for (ValidatorDescriptor maybeValidator : validators) {
            Map<String, Object> args = maybeValidator.getArgs();
            // The cast expects the argument to be a String. A validator without class.name gives
            // null here, and equals then returns false, so that validator is skipped.
            String classname = (String) args.get("class.name");
            if (FieldsRequiredValidator.class.getName().equals(classname)) {
                // The chosen fields are stored as one string, which WorkflowUtils splits using the
                // @@ separator given on the next line.
                String strFieldsSelected = (String) args.get("hidFieldsList");
                String[] fieldIds = workflowUtils.getFieldIds(strFieldsSelected, "@@");
                collectedFieldIds.addAll(Arrays.asList(fieldIds));
            }
        }

        // The HashSet drops ids repeated across validators, so the array order follows hashing
        // rather than configuration order.
        return collectedFieldIds.toArray(new String[collectedFieldIds.size()]);
    }
}
