/*
 * Creates a new issue for the origin issue of a workflow transition, driven by the post function's
 * string config map (args). createIssue resolves the target project and issue type from that map
 * and sets the reporter and assignee. It then runs the configured sub-functions against an unsaved
 * MutableIssue and copies that issue's values into IssueInputParameters, which IssueServiceHelper
 * submits through the IssueService. Sub-functions returned by the first pass are applied a second
 * time against the stored issue, followed by attachment copying and a reindex. The created issue
 * is put into the transient variables so later steps of the same transition can read it. Failures
 * inside createIssue come out as CreateIssueOperationException.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;
import ch.lorlenix.jira.jsu.service.SubFunctionService;
import ch.lorlenix.jira.jsu.util.AssignmentMode;
import ch.lorlenix.jira.jsu.util.AttachmentUtil;
import ch.lorlenix.jira.jsu.util.IssueServiceHelper;
import ch.lorlenix.jira.jsu.util.ReIndexer;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.CopyMode;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsToIssueInputParametersCopier;
import ch.lorlenix.jira.jsu.util.field.FieldHelper;
import ch.lorlenix.jira.jsu.util.field.FieldTypeConverter;
import ch.lorlenix.jira.jsu.util.field.WorkflowUtils;
import ch.lorlenix.jira.jsu.util.field.converter.ConverterService;
import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueInputParametersImpl;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.index.IssueIndexingService;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Fields hold only injected services and a helper built in the constructor, with no per-call
 * state; everything a call works on is passed in as arguments.
 */
@Component
public class CreateIssueOperation {
	private static final Logger LOG = Logger.getLogger(CreateIssueOperation.class);
	/**
	 * Message format for Validate.notNull, filled with the argument name, e.g. "The argument
	 * 'customField' may not be null."
	 */
	private static final String STR_FMT_NOT_NULL = "The argument '%s' may not be null.";

	/**
	 * Constant for storing and processing the target project definition config entry key.
	 */
	private static final String TARGET_PROJECT_DEFINITION_TOKEN = "createLinkedIssueTargetProjectKey";

	/**
	 * Accepted values for args[TARGET_PROJECT_TYPE], compared by exact string equality in
	 * getProjectId; any other value resolves no project, and getProjectId then throws.
	 */
	public static final String TARGET_PROJECT_TYPE_SELECTION_PROJECT_VARIABLES = "PROJECT_VARIABLES";
	public static final String TARGET_PROJECT_TYPE_SELECTION_SAME = "SAME";
	public static final String TARGET_PROJECT_TYPE_SELECTION_SELECTED_PROJECT = "SELECTED_PROJECT";
	public static final String TARGET_PROJECT_TYPE_SELECTION_DEFINED_BY_CF = "DEFINED_BY_CF";
	public static final String TARGET_PROJECT_TYPE = "targetProjectType";
	/**
	 * Keys into args naming the selected project id and the custom field id that the
	 * SELECTED_PROJECT and DEFINED_BY_CF modes read.
	 */
	public static final String TARGET_PROJECT_SELECTED_PROJECT = "projectId";
	public static final String TARGET_PROJECT_SELECTED_CUSTOM_FIELD = "targetProjectSelectedCustomField";
	/**
	 * args key for the issue type mode and its three accepted values; an unrecognised value makes
	 * getIssueTypeId return null.
	 */
	public static final String TARGET_ISSUE_TYPE = "targetIssueType";
	public static final String TARGET_ISSUE_TYPE_SELECTION_SAME_AS_ORIGIN = "SAME_AS_ORIGIN";
	public static final String TARGET_ISSUE_TYPE_SELECTION_SELECTED_ISSUE_TYPE = "SELECTED_ISSUE_TYPE";
	public static final String TARGET_ISSUE_TYPE_SELECTION_DEFINED_BY_CF_SELECTION = "DEFINED_BY_CF_SELECTION";
	public static final String TARGET_ISSUE_TYPE_SELECTED_ISSUE_TYPE = "issueTypeId";
	public static final String TARGET_ISSUE_TYPE_DEFINED_BY_CF_SELECTION = "targetIssueTypeDefinedByCfSelection";
	/**
	 * Value is either an AssignmentMode constant name or, if it is not one, an assignee id used as
	 * it stands by setAssignee.
	 */
	public static final String FIELD_ISSUE_ASSIGN_TO = "field.issueAssignTo";
    public static final String FIELD_COPY_TRANSITION_COMMENT = "field.copyTransitionComment";
	/**
	 * transientVars key holding the current workflow action id, cast to Integer in getProjectId.
	 */
	private static final String VAR_ACTION_ID = "actionId";

	/**
	 * args key whose raw value is handed to SubFunctionService; the sub-functions it yields are
	 * also the only source of fields that copyFields copies.
	 */
	public static final String SUBFUNCTIONS = "subFunctions";

	private final WorkflowManager workflowManager;
	private final ProjectManager projectManager;
	private final FieldManager fieldManager;
	private final CustomFieldManager customFieldManager;
    private final IssueTypeManager issueTypeManager;
	private final IssueService issueService;
	private final CommentManager commentManager;
	private final IssueIndexingService issueIndexingService;
	private final ProjectNameValuePairsService projectNameValuePairsService;
	private final ConverterService converterService;
	private final AttachmentUtil attachmentUtil;
	private final FieldHelper fieldHelper;
	private final FieldTypeConverter fieldTypeConverter;
	private final WorkflowUtils workflowUtils;
	private final IssueFactory issueFactory;
	private final SubFunctionService subFunctionService;

	@Autowired
	public CreateIssueOperation(@ComponentImport CommentManager commentManager,
								@ComponentImport CustomFieldManager customFieldManager,
								@ComponentImport DateTimeFormatterFactory dateTimeFormatterFactory,
								@ComponentImport FieldManager fieldManager,
								@ComponentImport IssueFactory issueFactory,
								@ComponentImport @Qualifier("issueIndexingService") IssueIndexingService issueIndexingService,
								@ComponentImport IssueService issueService,
								@ComponentImport IssueTypeManager issueTypeManager,
								@ComponentImport ProjectManager projectManager,
								@ComponentImport WatcherManager watcherManager,
								@ComponentImport WorkflowManager workflowManager,
								AttachmentUtil attachmentUtil,
								ConverterService converterService,
								FieldTypeConverter fieldTypeConverter,
								ProjectNameValuePairsService projectNameValuePairsService,
								SubFunctionService subFunctionService,
								WorkflowUtils workflowUtils) {
		this.commentManager = commentManager;
		this.customFieldManager = customFieldManager;
		this.fieldManager = fieldManager;
		this.issueFactory = issueFactory;
		this.issueIndexingService = issueIndexingService;
		this.issueService = issueService;
		this.issueTypeManager = issueTypeManager;
		this.projectManager = projectManager;
		this.workflowManager = workflowManager;

		this.attachmentUtil = attachmentUtil;
		this.converterService = converterService;
		// DateTimeFormatterFactory and WatcherManager are not kept as fields; they are used only
		// to build this FieldHelper, which every copyFields call reuses.
		this.fieldHelper = new FieldHelper(fieldManager, dateTimeFormatterFactory, watcherManager);
		this.fieldTypeConverter = fieldTypeConverter;
		this.projectNameValuePairsService = projectNameValuePairsService;
		this.subFunctionService = subFunctionService;
		this.workflowUtils = workflowUtils;
	}

	/**
	 * Returns the created issue, or null when the resolved project id is not positive; holder and
	 * the transition comment are passed only to the sub-functions. Project and issue type are set
	 * first because the project lead lookup, the epic check and the subtask check depend on them.
	 * The assignee is chosen only after the sub-functions have run.
	 */
	public MutableIssue createIssue(final MutableIssue originIssue,
									final ApplicationUser user,
									final Map<String, Object> transientVars,
									final Map<String, String> args,
									IssueChangeHolder holder) throws CreateIssueOperationException {

		MutableIssue result = null;
		try {
			MutableIssue newMutableIssue = issueFactory.getIssue();
			newMutableIssue.setProjectId(getProjectId(originIssue, transientVars, args));

			// getProjectId throws instead of returning null, so this guard only stops non-positive
			// ids; no issue is created and nothing is written to transientVars.
			if (newMutableIssue.getProjectId() == null || newMutableIssue.getProjectId() <= 0) {
				if (LOG.isInfoEnabled()) {
					LOG.info("No target project configured. - Not creating a linked issue.");
				}
				return null;
			}

			setIssueType(newMutableIssue, originIssue, args);
			setReporter(newMutableIssue, user);

			//subFunctions + copyFields
			String subFunctionParam = args.get(SUBFUNCTIONS);
			// The transition comment is read from transientVars under "comment" and cast to
			// String; a value of another type throws ClassCastException, which is wrapped below.
			List<SubFunction> subFunctions = subFunctionService.getSubFunctionsFromConfig(
					subFunctionParam,
					newMutableIssue,
					user,
					originIssue,
					holder,
					(String) transientVars.get("comment"));
			// First pass on the unsaved issue; the returned list is kept for the second pass
			// below, which runs once the stored issue has been set as its destination.
			List<SubFunction> deferredSubFunctions = subFunctionService.apply(subFunctions, true);


			// setAssignee returns at once if the new issue already has an assignee, so an assignee
			// set by a sub-function is kept.
			setAssignee(newMutableIssue, originIssue, args);

			// A summary that is null, empty or whitespace only is replaced by the origin issue's
			// summary.
			if (newMutableIssue.getSummary() == null ||
				StringUtils.isBlank(newMutableIssue.getSummary())) {
				newMutableIssue.setSummary(originIssue.getSummary());
			}

			// newMutableIssue is never stored itself; its values reach the created issue only
			// through these parameters. Reporter and assignee are passed by username.
			IssueInputParameters newIssueInputParameters = new IssueInputParametersImpl();
			newIssueInputParameters.setIssueTypeId(newMutableIssue.getIssueTypeId());
			if (newMutableIssue.getReporter() != null) {
				newIssueInputParameters.setReporterId(newMutableIssue.getReporter().getUsername());
			}
			if (newMutableIssue.getAssignee() != null) {
				newIssueInputParameters.setAssigneeId(newMutableIssue.getAssignee().getUsername());
			}
			newIssueInputParameters.setSummary(newMutableIssue.getSummary());

			// Null when the type id is null or unknown; the epic handling and the subtask path are
			// then both skipped.
			IssueType issueType = this.issueTypeManager.getIssueType(newMutableIssue.getIssueTypeId());

			//In case of an EPIC, fill an empty Epic Name custom field with the summary
			if(issueType != null) {
				// Applies when the target type's name is one of EpicHelper's epic names; a null
				// Epic Name value on the new issue is then filled with the summary, keyed by the
				// custom field id.
				if (EpicHelper.EPIC_ISSUE_TYPE_NAME_VARIANCES.contains(issueType.getName())) {
					CustomField epicCustomField =  this.getEpicCustomField();
					if(epicCustomField != null) {
						if(newMutableIssue.getCustomFieldValue(epicCustomField) == null) {
							newIssueInputParameters.getActionParameters().put(epicCustomField.getId(),
									new String[] { newIssueInputParameters.getSummary() });
						}
					}
				}
			}

			// Set for every issue; the subtask branch below replaces it with the parent's project.
			newIssueInputParameters.setProjectId(newMutableIssue.getProjectId());
			// Copied after the fixed parameters are set; copyFields returns without change when
			// there are no sub-functions.
			copyFields(newIssueInputParameters, newMutableIssue, transientVars, subFunctions);
			IssueServiceHelper.setIssueInputParametersProvidedFields(newIssueInputParameters);
			// Skipping the screen check lets the create accept fields that are not on the target
			// project's create screen.
			newIssueInputParameters.setSkipScreenCheck(true);

			MutableIssue createdIssue;
		    // Subtasks always go into the origin issue's project with the origin issue as parent,
		    // so the configured target project is ignored for them.
		    if (issueType != null && issueType.isSubTask()) {
				// Subtask: overwrite the target project with the project of the origin (parent) issue
				newIssueInputParameters.setProjectId(originIssue.getProjectId());
				createdIssue = IssueServiceHelper.createSubTaskIssue(issueService, user, originIssue.getId(), newIssueInputParameters);
            } else {
				createdIssue = IssueServiceHelper.createIssue(issueService, user, newIssueInputParameters);
            }

			if (LOG.isInfoEnabled()) {
				LOG.info("new issue '" + createdIssue.getKey() + "' created.");
			}

			// The deferred sub-functions get the stored issue as destination before their second
			// apply.
			subFunctionService.setDestinationIssue(deferredSubFunctions, createdIssue);
			subFunctionService.apply(deferredSubFunctions, false);
			// Attachments are copied after the deferred sub-functions, and the reindex comes last
			// so the index reflects every change made after creation.
			afterIssueServiceCreateIssue(originIssue, user, createdIssue, args);
			ReIndexer.reIndex(this.issueIndexingService, createdIssue);

			//set created to transient variables
			transientVars.put("ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.newissue", createdIssue);
			result = createdIssue;

		} catch (CreateIssueOperationException e) {
			throw e;
		} catch (ParseException e) {
			throw new CreateIssueOperationException("Error on parsing the fields configuration during create issue! (original Issue: " + originIssue.getKey() + ")", e);
        } catch (Exception e) {
			throw new CreateIssueOperationException("Unexpected error occurred during create issue! (original Issue: " + originIssue.getKey() + ") [" + e.getMessage() + "]", e);
        }

		return result;
	}

	/**
	 * Resolves the target project from args[TARGET_PROJECT_TYPE] and throws
	 * CreateIssueOperationException when none is found. Exceptions inside the branches are only
	 * logged and leave the id null. Example: SELECTED_PROJECT with projectId "10200" returns
	 * 10200, while "abc" makes parseLong throw, which is logged, and the method then throws.
	 */
	public long getProjectId(MutableIssue originIssue, final Map<String, Object> transientVars, final Map<String, String> args) {
		final Integer actionId = (Integer) transientVars.get(VAR_ACTION_ID);
		// The key is built for every mode, even though only PROJECT_VARIABLES reads it.
		String targetProjectDefinitionKey = createTargetProjectDefinitionKey(originIssue, actionId);
		String targetProjectType = args.get(TARGET_PROJECT_TYPE);
		Long projectId = null;
		try {
		if (TARGET_PROJECT_TYPE_SELECTION_PROJECT_VARIABLES.equals(targetProjectType)) {
			// get target project key from the name/value pairs of the origin project
			if ( originIssue.getProjectId() != null) {
				// The origin project's name/value pairs map the key to a project key, e.g.
				// "createLinkedIssueTargetProjectKey.MyFlow.31" to "ABC", which is then resolved
				// to project ABC's id. A missing value or an unknown key leaves the id null.
				String projectKey = projectNameValuePairsService.getPropertyBasedValue(originIssue.getProjectId(),
						targetProjectDefinitionKey);
				if (projectKey != null) {
					Project project = projectManager.getProjectObjByKey(projectKey);
					if (project != null) {
						projectId = project.getId();
					}
				}
			}
		}
		else if (TARGET_PROJECT_TYPE_SELECTION_SAME.equals(targetProjectType))
		{
			// Same as origin issue
			projectId = originIssue.getProjectId();
		}
		else if (TARGET_PROJECT_TYPE_SELECTION_SELECTED_PROJECT.equals(targetProjectType))
		{
			// Selected project from jsu config
			projectId = Long.parseLong(args.get(TARGET_PROJECT_SELECTED_PROJECT));
		}
		else if (TARGET_PROJECT_TYPE_SELECTION_DEFINED_BY_CF.equals(targetProjectType))
		{
			// Selected custom field
			String projectCustomField = args.get(TARGET_PROJECT_SELECTED_CUSTOM_FIELD);
			// The custom field id comes from args; an unknown id fails Validate, which throws and
			// lands in the catch below.
			CustomField customField = customFieldManager.getCustomFieldObject(projectCustomField);
			Validate.notNull(customField, STR_FMT_NOT_NULL, "customField");
			Object obj = workflowUtils.getFieldValueFromIssue(originIssue, customField);
			// The converter turns the origin issue's field value into a Project; a null result
			// leaves the id null.
			Project project = fieldTypeConverter.convertValueToProject(obj);
			projectId = project != null ? project.getId(): null;
		}
		} catch (Exception e) {
			// Swallowed here; the null check below turns any such failure into
			// CreateIssueOperationException.
			LOG.error("Invalid project id: " + projectId);
		}

		if (projectId == null) {
			throw new CreateIssueOperationException("No valid target project to create issue! [issue: " + originIssue.getKey() + "]");
		}

		return projectId;
	}

	/**
	 * Creates the key used to retrieve target project definition
	 *
	 * createLinkedIssueTargetProjectKey.WorkflowName.ActionId
	 *
	 * The workflow name part is left out if the issue has no workflow,
	 * the action id part if no action id is given.
	 *
	 * @param originIssue the origin issue
	 * @param workflowActionId the id of the current workflow action, may be null
	 * @return the key of the target project definition
	 */
	private String createTargetProjectDefinitionKey(final Issue originIssue, final Integer workflowActionId){
		StringBuilder sb = new StringBuilder();
		sb.append(TARGET_PROJECT_DEFINITION_TOKEN).append(".");
		// The workflow is looked up from the origin issue; without one, the name segment and its
		// dot are skipped.
		final JiraWorkflow workflow = this.workflowManager.getWorkflow(originIssue);
		if(workflow != null){
			sb.append(workflow.getName()).append(".");
		}else{
			LOG.warn("no workflow for current issue defined!");
		}

		// With a workflow but no action id the key ends in a dot, e.g.
		// "createLinkedIssueTargetProjectKey.MyFlow."; with an action but no workflow it is
		// "createLinkedIssueTargetProjectKey.31".
		if(workflowActionId != null){
			sb.append(workflowActionId);
		}

		if(LOG.isDebugEnabled()){
			LOG.debug("using the following key to find target project: " + sb.toString());
		}

		return sb.toString();
	}

	private void setIssueType(MutableIssue newIssue, MutableIssue originIssue, Map<String, String> args)
	{
		newIssue.setIssueTypeId(getIssueTypeId(originIssue, args));
	}

	/**
	 * Returns null when the mode is unrecognised or the custom field lookup fails. The
	 * SELECTED_ISSUE_TYPE id is returned as it stands, without checking that such a type exists.
	 */
	public String getIssueTypeId(MutableIssue originIssue, Map<String, String> args)
	{
		String issueTypeId = null;
		String targetIssueType = args.get(TARGET_ISSUE_TYPE);

		if (TARGET_ISSUE_TYPE_SELECTION_DEFINED_BY_CF_SELECTION.equals(targetIssueType))
		{
			String issueTypeCustomField = null;
			try {
				issueTypeCustomField = args.get(TARGET_ISSUE_TYPE_DEFINED_BY_CF_SELECTION);
				// Resolved through FieldManager, so the configured id may name any field it knows;
				// an unknown id yields a null type id.
				Field issueTypeField = fieldManager.getField(issueTypeCustomField);
				Object issueTypeFieldValue = issueTypeField != null ? workflowUtils.getFieldValueFromIssue(originIssue, issueTypeField) : null;
				// The field value's toString is matched to issue type names exactly, e.g. a value
				// "Bug" gives the id of the type named "Bug".
				IssueType issueType = issueTypeFieldValue != null ? getIssueTypeByName(issueTypeFieldValue.toString()) : null;
				issueTypeId = issueType != null ? issueType.getId() : null;
			} catch (Exception e) {
				LOG.error("Unable to determine issue type id for cf: " + issueTypeCustomField, e);
			}
		}
		else if (TARGET_ISSUE_TYPE_SELECTION_SELECTED_ISSUE_TYPE.equals(targetIssueType)) {
			// Selected issue type from jsu config
			issueTypeId = args.get(TARGET_ISSUE_TYPE_SELECTED_ISSUE_TYPE);
		}
		else if (TARGET_ISSUE_TYPE_SELECTION_SAME_AS_ORIGIN.equals(targetIssueType)) {
			issueTypeId = originIssue.getIssueTypeId();
		}
		return issueTypeId;
	}

	private void setReporter(MutableIssue newIssue, ApplicationUser user)
	{
		newIssue.setReporter(user);
	}

	/**
	 * Does nothing when the new issue already has an assignee or args has no assignment setting.
	 */
	private void setAssignee(MutableIssue newIssue, MutableIssue originIssue, Map<String, String> args)
	{
		if (newIssue == null || newIssue.getAssignee() != null) return;

		String assignTo = args.get(FIELD_ISSUE_ASSIGN_TO);
		if (assignTo == null) return;
		try {
			// valueOf needs an exact constant name, e.g. "ASSIGN_TO_REPORTER"; any other string
			// throws and is handled by the catch below.
			AssignmentMode assignmentMode = AssignmentMode.valueOf(assignTo);
			switch (assignmentMode) {
				case ASSIGN_TO_ASSIGNEE:
					if(originIssue.getAssignee() != null) {
						newIssue.setAssignee(originIssue.getAssignee());
					}
					break;
				case ASSIGN_TO_REPORTER:
					if(originIssue.getReporter() != null) {
						newIssue.setAssignee(originIssue.getReporter());
					}
					break;
				case ASSIGN_TO_PROJECTLEAD:
					// No fallback is passed, so the issue stays unassigned when the target project
					// has no lead.
					assignToTargetProjectLead(newIssue, null);
					break;
				case ASSIGN_TO_COMPONENTLEAD:
					// Uses the components the new issue carries at this point, which can only come
					// from the sub-functions that have already run.
					assignToFirstValidTargetComponentLead(newIssue, originIssue.getAssignee()); // assign to 1. component lead of target issue, if not available -> 2. assign to origin issue assignee
					break;
				case ASSIGN_TO_SOURCE_COMPONENTLEAD:
					// Unlike the target variant, the source variant accepts any non-null lead
					// without checking the username.
					assignToFirstValidSourceComponentLead(newIssue, originIssue, originIssue.getAssignee()); // assign to 1. component lead of source issue, if not available -> 2. assign to origin issue assignee
																									  // here it is possible to assign to an invalid user!
					break;
				default:
					break;
			}
		} catch (IllegalArgumentException e) {
			// A value that is not a mode name, e.g. "xyz", is used directly as the assignee id.
			newIssue.setAssigneeId(assignTo);
		}
	}

	private void copyFields(IssueInputParameters issueInputParameters,
							MutableIssue newMutableIssue,
							Map<String, Object> transientVars,
							List<SubFunction> subFunctions) {
		if (LOG.isInfoEnabled()) {
			LOG.info("copy configured fields from mutable issue to the issueinputparameters.");
		}

		// One copy config per sub-function; with none, the copier is never built.
		List<CopyFieldConfig> copyFields = getFieldsForCopy(subFunctions);
		if (copyFields.isEmpty()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("no configured fields to copy!");
			}
			return;
		}

		// A new copier is built on each call, sharing this instance's FieldHelper.
		FieldsToIssueInputParametersCopier copier = new FieldsToIssueInputParametersCopier(
				fieldManager,
				commentManager,
				fieldHelper,
				converterService);
		copier.copyFields(newMutableIssue, issueInputParameters, copyFields, transientVars);
	}

	/**
	 * Builds one CopyFieldConfig per sub-function, with the destination field id as both source
	 * and destination and OVERWRITE mode. Example: a sub-function for customfield_10100 yields
	 * ("customfield_10100", "customfield_10100", OVERWRITE, "", its create target value).
	 */
	private List<CopyFieldConfig> getFieldsForCopy(List<SubFunction> subFunctions) {
		//get fields for copy from subFunctions
		List<CopyFieldConfig> copyFields = new ArrayList<CopyFieldConfig>();
		for (SubFunction subFunction : subFunctions) {
			String destinationFieldId = subFunction.getSubFunctionConfig().getDestinationFieldId();
			copyFields.add(new CopyFieldConfig(
					destinationFieldId,
					destinationFieldId,
					CopyMode.OVERWRITE,
					StringUtils.EMPTY,
					subFunction.getSubFunctionConfig().getCreateTargetValue()));
		}
		return copyFields;
	}

	private void afterIssueServiceCreateIssue(MutableIssue originIssue, ApplicationUser user, MutableIssue newIssue, Map<String, String> args) {
		// Existing attachments are copied first, then the transition's attachments; each call gets
		// the args keys that name its settings.
		attachmentUtil.copyExistingAttachments(originIssue, user, newIssue, args, customFieldManager,
				"field.existingAttachmentEnablingCustomFieldId");
		attachmentUtil.copyTransitionAttachments(originIssue, user, newIssue, args, customFieldManager,
				"field.attachmentEnablingCustomFieldId", "transitionAttachmentsOperation", true);
	}

	/**
	 * Tries to assign the first target component lead to target issue.
	 * If not possible => fallback to the origin issue assignee.
	 *
	 * @param newIssue the target issue
	 * @param assigneeFallback the origin issue assignee
	 */
	private void assignToFirstValidTargetComponentLead(MutableIssue newIssue, ApplicationUser assigneeFallback) {
		if (newIssue == null) return;

		// 1st: try target component lead
		Collection<ProjectComponent> projectComponents = newIssue.getComponents();
		if (CollectionUtils.isNotEmpty(projectComponents)) {
			for (ProjectComponent component : projectComponents) {
				ApplicationUser componentLead = component.getComponentLead();
				// The first component in collection order whose lead has a non-empty username
				// wins; leads with a null or empty username are skipped.
				if (componentLead != null && componentLead.getUsername() != null && !componentLead.getUsername().isEmpty()) {
					newIssue.setAssignee(componentLead);
					return;
				}
			}
		}
		// 2nd: fallback
		if (assigneeFallback != null) {
			newIssue.setAssignee(assigneeFallback);
		}
	}

	/**
	 * Tries to assign the target project lead to target issue.
	 * If not possible => fallback to the origin issue assignee.
	 *
	 * @param newIssue the target issue
	 * @param assigneeFallback the origin issue assignee
	 */
	private void assignToTargetProjectLead(MutableIssue newIssue, ApplicationUser assigneeFallback) {
		if (newIssue == null) return;

		// With a null project id or an unknown project, the fallback is used.
		if (newIssue.getProjectId() != null) {
			Project project = projectManager.getProjectObj(newIssue.getProjectId());
			if (project != null) {
				ApplicationUser projectLead = project.getProjectLead();
				if (projectLead != null) {
					newIssue.setAssignee(projectLead);
					return;
				}
			}
		}
		if (assigneeFallback != null) {
			newIssue.setAssignee(assigneeFallback);
		}
	}

	/**
	 * Tries to assign the first defined source component lead to target issue.
	 * If not possible => fallback to the origin issue assignee.
	 *
	 * @param newIssue the target issue
	 * @param assigneeFallback the origin issue assignee
	 */
	private void assignToFirstValidSourceComponentLead(MutableIssue newIssue, Issue originIssue, ApplicationUser assigneeFallback) {
		if (newIssue == null) return;

		// 1st: try source component lead
		Collection<ProjectComponent> projectComponents = originIssue != null ? originIssue.getComponents() : null;
		if (CollectionUtils.isNotEmpty(projectComponents)) {
			for (ProjectComponent component : projectComponents) {
				ApplicationUser componentLead = component.getComponentLead();
				// The first component with any non-null lead wins.
				if (componentLead != null) {
					newIssue.setAssignee(componentLead);
					return;
				}
			}
		}

		// 2nd: fallback
		if (assigneeFallback != null) {
			newIssue.setAssignee(assigneeFallback);
		}
	}

	private IssueType getIssueTypeByName(String name)
	{
		// Linear scan over all issue types; the match is case-sensitive, the first match is
		// returned, and null means no type has that name.
		for (IssueType issueType : issueTypeManager.getIssueTypes())
		{
			if (issueType.getName().equals(name))
				return issueType;
		}
		return null;
	}

	/**
	 * This method checks if a EPIC cf exists in JIRA
	 * @return the EPIC cf if exactly one is available, null otherwise
	 */
	private CustomField getEpicCustomField() {
		// Looked up by display name; zero fields or several fields with that name give null, so
		// the Epic Name is then not prefilled.
		Collection<CustomField> fields = this.customFieldManager.getCustomFieldObjectsByName("Epic Name");
		int size = fields != null ?  fields.size() : 0;
		if (size == 0) {
			return null;
		}
		if (size == 1) {
			return fields.iterator().next();
		}
		LOG.debug("Multiple fields with the same name Epic Name found.");
		return null;
	}
}
