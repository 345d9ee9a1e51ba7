/*
 * Stores and displays the settings of a workflow post function that creates a linked issue.
 * getDescriptorParams turns submitted form values into saved descriptor parameters, adding the
 * base class's values and those of the precondition and scope helper factories, and checks the
 * sub-function text as JSON before keeping it. The view, input and edit methods fill one Velocity
 * parameter map for the templates. Saved arguments first pass through the converter list, so keys
 * from older layouts are read under the current names. The view method also runs the input and
 * edit fill-ins on the same map, so their later puts overwrite earlier values under the same key.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.config.SortedConfigLists;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.SubFunctionService;
import ch.lorlenix.jira.jsu.util.AssignmentMode;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.scope.ScopeFunctionPluginFactory;
import ch.lorlenix.jira.jsu.util.subfunctions.config.ModuleConfig;
import ch.lorlenix.jira.jsu.workflow.AbstractDescriptorJsuWorkflowPluginFactory;
import ch.lorlenix.jira.jsu.workflow.precondition.PreconditionAwareFunctionPluginFactory;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConversionEngine;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.EscapeTool;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Apart from its injected Jira services and the two helper factories built in the constructor, the
 * factory holds no per-call state, so one instance can serve every descriptor.
 */
@Scanned
public class CreateLinkedIssueFunctionPluginFactory extends
		AbstractDescriptorJsuWorkflowPluginFactory implements
		WorkflowPluginFunctionFactory {

	private static final Logger LOG = Logger
			.getLogger(CreateLinkedIssueFunctionPluginFactory.class);

	/**
	 * Public prefix shared with WorkflowParamsUtil.getApplicationUser, which resolves the stored
	 * user from it; the saved parameter key itself is the prefix plus "-user".
	 */
	public static final String CREATE_ISSUE_AS_USER_PREFIX = "createIssueAsUser";

	private static final String CREATE_ISSUE_AS_USER = CREATE_ISSUE_AS_USER_PREFIX
			+ "-user";

	/**
	 * Passed to the superclass so that analytics events posted from this factory carry this
	 * function's type and name.
	 */
	public final static AnalyticsPluginInfo pluginInfo = new AnalyticsPluginInfo(
			"Post function", "Create A Linked Issue (JSU)");

	private static final WorkflowParamsConverter SCOPE_WORKFLOW_PARAMS_CONVERTER_2_1_0 = new CreateLinkedIssueWorkflowParamsConverterTo2dot1dot0();
	private static final WorkflowParamsConverter ORIGIN_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_3_0 = new CreateLinkedIssueWorkflowParamsConverterTo2dot3dot0();
	private static final WorkflowParamsConverter ORIGIN_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_12_0 = new CreateLinkedIssueWorkflowParamsConverterTo2dot12dot0();
	private static final WorkflowParamsConverter SUFUS_WORKFLOW_PARAMS_CONVERTER_2_22_0 = new CreateLinkedIssueWorkflowParamsConverterTo2dot22dot0();
	/**
	 * The scope helper factory gets only the 2.1.0 converter, the one among these that writes the
	 * scope keys (scopeType, source-scopeTarget and the link-end destination).
	 */
	private static final List<WorkflowParamsConverter> SCOPE_WORKFLOW_PARAMS_CONVERTERS = Collections
			.singletonList(SCOPE_WORKFLOW_PARAMS_CONVERTER_2_1_0);
	/**
	 * Kept in ascending since-version order, 2.1.0 through 2.22.0; both the view and the edit path
	 * pass saved arguments through this list before reading any key.
	 */
	static final List<WorkflowParamsConverter> WORKFLOW_PARAMS_CONVERTERS = Arrays
			.asList(SCOPE_WORKFLOW_PARAMS_CONVERTER_2_1_0,
					ORIGIN_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_3_0,
					ORIGIN_TO_COPY_FIELDS_WORKFLOW_PARAMS_CONVERTER_2_12_0,
					SUFUS_WORKFLOW_PARAMS_CONVERTER_2_22_0);

	private final UserManager userManager;
	private final ConstantsManager constantsManager;
	private final ApplicationProperties applicationProperties;
	private final I18nHelper i18nHelper;
	private final FieldCollectionsUtils fieldCollectionsUtils;
	private final PreconditionAwareFunctionPluginFactory preconditionAwareFunctionPluginFactory;
	private final ScopeFunctionPluginFactory scopeFunctionPluginFactory;
	private final SubFunctionService subFunctionService;

	@Inject
	public CreateLinkedIssueFunctionPluginFactory(
			@ComponentImport FieldManager fieldManager,
			@ComponentImport UserManager userManager,
			@ComponentImport ConstantsManager constantsManager,
			@ComponentImport ApplicationProperties applicationProperties,
			@ComponentImport I18nHelper i18nHelper,
			@ComponentImport PluginAccessor pluginAccessor,
			FieldCollectionsUtils fieldCollectionsUtils,
			SubFunctionService subFunctionService,
			LicenseService licenseService,
			@Qualifier("analyticsService") AnalyticsService analyticsService) {
		super(licenseService, pluginAccessor, analyticsService, pluginInfo);

		this.userManager = userManager;
		this.constantsManager = constantsManager;
		this.applicationProperties = applicationProperties;
		this.i18nHelper = i18nHelper;
		this.fieldCollectionsUtils = fieldCollectionsUtils;
		// The helper factories are built here instead of injected, so they share this factory's
		// FieldManager, UserManager and ConstantsManager.
		this.preconditionAwareFunctionPluginFactory = new PreconditionAwareFunctionPluginFactory(
				fieldManager, userManager, constantsManager);
		this.scopeFunctionPluginFactory = new ScopeFunctionPluginFactory(
				fieldManager, userManager, constantsManager, false,
				SCOPE_WORKFLOW_PARAMS_CONVERTERS);
		this.subFunctionService = subFunctionService;
	}

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
		// Copied into a HashMap because the superclass map may not accept puts, and the helper
		// factories' maps are merged into it.
		Map<String, Object> params = new HashMap<>(
				super.getDescriptorParams(formParams));

		// If any step in this block throws IllegalArgumentException, the keys after it are not
		// written; keys already put stay, an invalid-input analytics event is posted, and the
		// method still goes on to the sub-function block.
		try {
			params.putAll(preconditionAwareFunctionPluginFactory
					.getDescriptorParams(formParams));
			params.putAll(scopeFunctionPluginFactory
					.getDescriptorParams(formParams));
			params.put("targetProjectType",
					extractSingleParam(formParams, "targetProjectType"));
			params.put("projectId",
					extractSingleParam(formParams, "projectId"));
			params.put(
					"targetProjectSelectedCustomField",
					extractSingleParam(formParams,
							"targetProjectSelectedCustomField"));
			params.put("targetIssueType",
					extractSingleParam(formParams, "targetIssueType"));
			params.put("issueTypeId",
					extractSingleParam(formParams, "issueTypeId"));
			params.put(
					"targetIssueTypeDefinedByCfSelection",
					extractSingleParam(formParams,
							"targetIssueTypeDefinedByCfSelection"));
			// The assignee is read from the form key issueAssignTo but saved as
			// field.issueAssignTo; the same field. prefix applies to the enabling-field keys, and
			// the edit path reads the prefixed names back.
			params.put("field.issueAssignTo",
					extractSingleParam(formParams, "issueAssignTo"));
			params.put("field.enablingCustomFieldId",
					extractSingleParam(formParams, "enablingCustomFieldId"));
			params.put(
					"field.attachmentEnablingCustomFieldId",
					extractSingleParam(formParams,
							"attachmentEnablingCustomFieldId"));
			params.put("transitionAttachmentsOperation", extractSingleParam(
					formParams, "transitionAttachmentsOperation"));
			params.put(
					"field.existingAttachmentEnablingCustomFieldId",
					extractSingleParam(formParams,
							"existingAttachmentEnablingCustomFieldId"));
			// A missing form key still saves the string "false", so the comment-copy setting is
			// always present in saved parameters.
			if (formParams.containsKey("copyTransitionComment")) {
				params.put("field.copyTransitionComment",
						extractSingleParam(formParams, "copyTransitionComment"));
			} else {
				params.put("field.copyTransitionComment", "false");
			}

			// Saves either the chosen user's key, their username, or null when no valid user was
			// given.
			params.put(CREATE_ISSUE_AS_USER, extractCreateIssueAsUserParam(formParams));
		} catch (IllegalArgumentException iae) {
			postInvalidInputAnalyticsEvent(formParams);
		}

		// A separate try block, so the sub-function JSON is checked even when the block above
		// failed; on a parse error the subFunctions key is left out of the result and only a
		// warning and an analytics event are produced.
		try {
			String subFunctions = extractSingleParam(formParams,
					"subFunctions");
			validateJson(subFunctions);
			params.put("subFunctions", subFunctions);
		} catch (ParseException ex) {
			LOG.warn("Invalid Value in Copy/Set Fields");
			postInvalidInputAnalyticsEvent(formParams, "Invalid Value in Copy/Set Fields");
		}

		return params;
	}

	/**
	 * Returns null for a blank value or an unknown username. Otherwise the user's key is tried as
	 * a username: if user "alice" has key "alice", the lookup returns alice again and "alice" is
	 * stored as the key. If that key resolves to a different user, or to none, the username is
	 * stored instead.
	 */
	public String extractCreateIssueAsUserParam(Map<String, Object> formParams) {
		String createIssueAsUser = extractSingleParam(formParams, CREATE_ISSUE_AS_USER);
		if (StringUtils.isBlank(createIssueAsUser)) {
			return null;
		}

		ApplicationUser userByName = userManager.getUserByName(createIssueAsUser);
		if(userByName == null) {
			return null;
		}

		// store the key only if looking it up as a user name leads back to the same user
		ApplicationUser userByKey = userManager.getUserByName(userByName.getKey());
		return userByName.equals(userByKey) ? userByName.getKey() : userByName.getUsername();
	}

	/**
	 * Parses only to check syntax; the parsed object is discarded and the original string is what
	 * gets stored.
	 */
	private void validateJson(String subFunctionConfig) throws ParseException {
		JSONParser jsonParser = new JSONParser();
		jsonParser.parse(subFunctionConfig);
	}

	@Override
	public void getVelocityParamsForView(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		super.getVelocityParamsForView(velocityParams, descriptor);

		// Conversion runs before any read, so descriptors saved in an older layout show under the
		// current key names.
		Map<String, String> args = getDescriptorArgs(descriptor);
		args = WorkflowParamsConversionEngine.applyConversions(args, WORKFLOW_PARAMS_CONVERTERS);

		// Get the name of the selected issue type:
		String issueTypeId = args.get("issueTypeId");

		// Everything below runs only when an issue type id is saved; without one, the map holds
		// just the superclass's view values.
		if (issueTypeId != null) {
			IssueType issueType = constantsManager.getIssueType(issueTypeId);
			final String issueTypeName;
			if (issueType != null) {
				issueTypeName = issueType.getName();
			} else {
				// A saved id that no longer resolves to an issue type still shows a name instead
				// of failing.
				issueTypeName = "Invalid Issue Type";
			}

			velocityParams.put("currentIssueTypeName", issueTypeName);

			List<ModuleConfig> subFunctions = this.subFunctionService
					.getSubFunctionViewConfig(args.get("subFunctions"));
			velocityParams.put("subFunctions", subFunctions);

			addSelectionValues(velocityParams);

			// The assignee is either the name of an AssignmentMode constant or a username.
			// Enum.valueOf throws NullPointerException for null and IllegalArgumentException for
			// any other string; the catch then shows the user's display name, or an empty string
			// when no such user exists.
			String assignTo = args.get("field.issueAssignTo");
			try {
				AssignmentMode assignmentMode = AssignmentMode
						.valueOf(assignTo);
				velocityParams.put("issueAssignTo",
						assignmentMode.toString());
			} catch (IllegalArgumentException | NullPointerException e) {
				final ApplicationUser applicationUser = assignTo == null ? null : userManager
						.getUserByName(assignTo);
				velocityParams.put("issueAssignTo",
						applicationUser == null ? "" : applicationUser
								.getDisplayName());
			}

			final String targetProjectType = args.get("targetProjectType");

			// Any value other than the three checked here, including null and SELECTED_PROJECT,
			// falls through to the selected-project text.
			if ("PROJECT_VARIABLES".equals(targetProjectType)) {
				velocityParams
						.put("targetProject",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.target_project_project_variables.text"));
			} else if ("SAME".equals(targetProjectType)) {
				velocityParams
						.put("targetProject",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.target_project_inside_same_project.text"));
			} else 	if ("DEFINED_BY_CF".equals(targetProjectType)) {
				velocityParams
						.put("targetProject",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.target_project_defined_by_cf_selection.text"));
			} else {
				velocityParams
						.put("targetProject",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.target_project_selected_project.text"));
			}

			final String targetIssueType = args.get("targetIssueType");
			// There is no fallback branch, so an unrecognised or missing target issue type leaves
			// targetIssue unset.
			if ("SAME_AS_ORIGIN".equals(targetIssueType)) {
				velocityParams
						.put("targetIssue",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.issue_type_same_as_origin.text"));
			} else if ("SELECTED_ISSUE_TYPE".equals(targetIssueType)) {
				velocityParams
						.put("targetIssue",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.issue_type_selected_issue_type.text"));
			} else if ("DEFINED_BY_CF_SELECTION".equals(targetIssueType)) {
				velocityParams
						.put("targetIssue",
								i18nHelper
										.getText("workflow-function.createlinkedissue-function.issue_type_defined_by_cf_selection.text"));
			}

			velocityParams.put(CREATE_ISSUE_AS_USER, WorkflowParamsUtil.getApplicationUser(userManager, CREATE_ISSUE_AS_USER_PREFIX, args));

			this.preconditionAwareFunctionPluginFactory
					.getVelocityParamsForView(velocityParams, descriptor);
			this.scopeFunctionPluginFactory.getVelocityParamsForView(velocityParams,
					descriptor);
			// These two calls add the input and edit values to the view map. Edit runs last, so
			// its puts replace ones made above; for example, targetProjectType ends up as the raw
			// saved value. Selection lists are also rebuilt by both calls.
			getVelocityParamsForInput(velocityParams);
			getVelocityParamsForEdit(velocityParams, descriptor);
		}
	}

	@Override
	public void getVelocityParamsForInput(Map<String, Object> velocityParams) {
		super.getVelocityParamsForInput(velocityParams);

		_getVelocityParamsForInput(velocityParams);
	}

	@Override
	public void getVelocityParamsForEdit(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		super.getVelocityParamsForEdit(velocityParams, descriptor);

		_getVelocityParamsForEdit(velocityParams, descriptor);
	}

	/**
	 * Fills the option lists the templates' select boxes draw from; called from the view, input
	 * and edit paths.
	 */
	private void addSelectionValues(Map<String, Object> velocityParams) {
		// lists for select boxes
		velocityParams.put("projects",
				SortedConfigLists.getProjectsSortedByName());
		velocityParams.put("issueTypes", SortedConfigLists.getIssueTypes());
		// Custom fields that share a display name are renamed so that the select entries can be
		// told apart.
		velocityParams.put(
				"customFields",
				DistinctFieldNames
						.renameFieldsWithSameName(this.fieldCollectionsUtils
								.getAllCustomFields()));
		velocityParams.put(
				"customFieldsOnlySingleSelectTypes",
				DistinctFieldNames
						.renameFieldsWithSameName(this.fieldCollectionsUtils
								.getAllSelectRadioFields()));
		velocityParams.put("customFieldsOnlyProjectSingleSelectTypes",
				DistinctFieldNames
						.renameFieldsWithSameName(this.fieldCollectionsUtils
								.getAllProjectSelectRadioFields()));
		velocityParams.put("logicalAssignments", getAssignmentModes());
		// end lists for select boxes
	}

	/**
	 * Offers every assignment mode, except that ASSIGN_TO_UNASSIGNED is left out when Jira's
	 * "allow unassigned" option is off.
	 */
	private AssignmentMode[] getAssignmentModes() {
		AssignmentMode[] assignmentModes = AssignmentMode.values();
		if(applicationProperties.getOption("jira.option.allowunassigned")) {
			return assignmentModes;
		}

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and does not
		// support remove.
		List<AssignmentMode> asList = new ArrayList<AssignmentMode>(Arrays.asList(assignmentModes));
		asList.remove(AssignmentMode.ASSIGN_TO_UNASSIGNED);
		return asList.toArray(new AssignmentMode[0]);
	}

	/**
	 * Shared by the input screen and, through getVelocityParamsForInput, the view screen; the
	 * helper factories add their own input values before the selection lists.
	 */
	private void _getVelocityParamsForInput(Map<String, Object> velocityParams) {
		this.preconditionAwareFunctionPluginFactory
				.getVelocityParamsForInput(velocityParams);
		this.scopeFunctionPluginFactory
				.getVelocityParamsForInput(velocityParams);

		addSelectionValues(velocityParams);

		// write through values
		velocityParams.put("targetProjectType",
				velocityParams.get("targetProjectType"));
		velocityParams.put("projectId", velocityParams.get("projectId"));
		velocityParams
				.put("targetProjectSelectedCustomField",
						velocityParams.get("targetProjectSelectedCustomField"));
		velocityParams.put("targetIssueType",
				velocityParams.get("targetIssueType"));
		velocityParams.put("issueTypeId", velocityParams.get("issueTypeId"));
		velocityParams.put("targetIssueTypeDefinedByCfSelection",
				velocityParams.get("targetIssueTypeDefinedByCfSelection"));
	}

	private void _getVelocityParamsForEdit(Map<String, Object> velocityParams,
			AbstractDescriptor descriptor) {
		// Saved arguments are converted again here, independent of the view path, since edit can
		// be called on its own.
		final Map<String, String> args = WorkflowParamsConversionEngine.applyConversions(getDescriptorArgs(descriptor), WORKFLOW_PARAMS_CONVERTERS);

		// Only a selected project carries a numeric id. A missing projectId makes the Long
		// constructor throw NumberFormatException too, so both cases just log a warning and leave
		// currentProjectId unset.
		if ("SELECTED_PROJECT".equals(args.get("targetProjectType"))) {
			try {
				Long projectId = new Long(args.get("projectId"));
				velocityParams.put("currentProjectId", projectId);
			} catch (NumberFormatException ex) {
				LOG.warn("Selected project has no valid project id");
			}
		}

		velocityParams.put("currentIssueAssignTo", args.get("field.issueAssignTo"));

		velocityParams.put("currentEnablingCustomFieldId",
				args.get("field.enablingCustomFieldId"));
		velocityParams.put("currentAttachmentEnablingCustomFieldId",
				args.get("field.attachmentEnablingCustomFieldId"));
		velocityParams.put("currentTransitionAttachmentsOperation",
				args.get("transitionAttachmentsOperation"));
		velocityParams.put("currentExistingAttachmentEnablingCustomFieldId",
				args.get("field.existingAttachmentEnablingCustomFieldId"));
		velocityParams.put("currentCopyTransitionComment",
				args.get("field.copyTransitionComment"));

		// Resolved through the shared prefix, so edit shows the same user that the view shows.
		velocityParams.put(CREATE_ISSUE_AS_USER, WorkflowParamsUtil.getApplicationUser(userManager, CREATE_ISSUE_AS_USER_PREFIX, args));

		velocityParams.put("targetProjectType",
				args.get("targetProjectType"));
		velocityParams.put("currentTargetProjectSelectedProject",
				args.get("projectId"));
		velocityParams.put("currentTargetProjectSelectedCustomField",
				args.get("targetProjectSelectedCustomField"));
		velocityParams.put("targetIssueType",
				args.get("targetIssueType"));
		velocityParams
				.put("currentTargetIssueTypeDefinedByCfSelection",
						args.get("targetIssueTypeDefinedByCfSelection"));
		velocityParams.put("currentTargetIssueTypeSelectedIssueType",
				args.get("issueTypeId"));

		// The saved JSON is passed to the template only when it still parses; otherwise
		// targetSubFunctions is left unset and a warning is logged.
		try {
			String subFunctions = args.get("subFunctions");
			validateJson(subFunctions);
			velocityParams.put("targetSubFunctions", args.get("subFunctions"));
		} catch (ParseException ex) {
			LOG.warn("Invalid Value in Copy/Set Fields");
		}

		// Gives the template an escaping helper for the values it writes into the page.
		velocityParams.put("esc", new EscapeTool());

		this.preconditionAwareFunctionPluginFactory.getVelocityParamsForEdit(
				velocityParams, descriptor);

		this.scopeFunctionPluginFactory.getVelocityParamsForEdit(velocityParams,
				descriptor);

		// Selection lists are added last, after both helper factories have written their values.
		addSelectionValues(velocityParams);
	}
}
