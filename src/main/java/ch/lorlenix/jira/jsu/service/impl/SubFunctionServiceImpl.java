/*
 * Builds runnable sub-functions from a JSON array of module configs, runs them against issues, and
 * turns the same configs into display labels. parseJson turns the JSON text into ModuleConfig
 * objects. getSubFunctionsFromConfig wraps each enabled one in a copy or set sub-function bound to
 * the source and destination issues, and apply runs them. During issue creation, apply holds back
 * copies into manager fields while the destination issue has no key, and returns them so the
 * caller can rebind them with setDestinationIssue and apply them later.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.SubFunctionService;
import ch.lorlenix.jira.jsu.util.IssueUtils;
import ch.lorlenix.jira.jsu.util.MacroParser;
import ch.lorlenix.jira.jsu.util.copyfields.CopyFieldConfig;
import ch.lorlenix.jira.jsu.util.copyfields.FieldsCopier;
import ch.lorlenix.jira.jsu.util.copyfields.SpecialCopySource;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.SubFunctionType;
import ch.lorlenix.jira.jsu.util.subfunctions.config.CopyFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.ModuleConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SetFieldSubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.config.SubFunctionConfig;
import ch.lorlenix.jira.jsu.util.subfunctions.modules.CopyFieldSubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.modules.SetFieldSubFunction;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.CopyFieldSubFunctionConfigJsonParser;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.SetFieldSubFunctionConfigJsonParser;
import ch.lorlenix.jira.jsu.util.subfunctions.parser.SubFunctionConfigJsonParser;
import ch.lorlenix.jira.jsu.workflow.function.updateissuecustomfield.UpdateIssueCustomFieldFunctionPluginFactory;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contains all SubFunction related services
 */
@Named(value = "subFunctionService")
public class SubFunctionServiceImpl implements SubFunctionService {

	private static final Logger LOG = Logger.getLogger(SubFunctionServiceImpl.class);

	/**
	 * Enum constants that isSpecialCopySource compares by name.
	 */
	private static final List<SpecialCopySource> specialCopySources = Arrays.asList(SpecialCopySource.values());

	/**
	 * True only when the destination issue exists, has no key yet, and the copy target is one of
	 * FieldsCopier.MANAGER_ISSUE_FIELD_IDS; a missing copy config or blank destination field id
	 * gives false.
	 */
	private static final Predicate<SubFunction> IS_DEFERRED_CREATE_SUB_FUNCTION = new Predicate<SubFunction>() {
		@Override
		public boolean test(SubFunction subFunction) {
			String destFieldId = getDestFieldId(subFunction);
			MutableIssue issue = subFunction.getDestinationIssue();
			if (issue != null && !StringUtils.isBlank(destFieldId)) {
				String key = issue.getKey();
				return StringUtils.isBlank(key) && FieldsCopier.MANAGER_ISSUE_FIELD_IDS.contains(destFieldId);
			}
			return false;
		}

		private String getDestFieldId(SubFunction subFunction) {
			CopyFieldConfig config = ((subFunction != null) ? subFunction.getCopyFieldConfig() : null);
			return ((config != null) ? config.getDestFieldId() : null);
		}
	};

	private final FieldsCopier fieldsCopier;
	private final IssueService issueService;
	private final FieldManager fieldManager;
	private final I18nHelper i18nHelper;
	private final MacroParser macroParser;

	@Autowired
	public SubFunctionServiceImpl(@ComponentImport FieldManager fieldManager,
			@ComponentImport I18nHelper i18nHelper,
			@ComponentImport IssueService issueService,
			FieldsCopier fieldsCopier, MacroParser macroParser) {
		this.fieldManager = fieldManager;
		this.i18nHelper = i18nHelper;
		this.issueService = issueService;
		this.fieldsCopier = fieldsCopier;
		this.macroParser = macroParser;
	}

	@Override
	public List<SubFunction> getSubFunctionsFromConfig(String subFunctionParam, MutableIssue destinationIssue,
			ApplicationUser currentUser, Issue sourceIssue, IssueChangeHolder holder, String transitionComment)
					throws ParseException {
		List<SubFunction> subFunctions = new ArrayList<>();
		// A ParseException here reaches the caller; disabled entries are parsed too but skipped
		// below.
		List<ModuleConfig> moduleConfigs = parseJson(subFunctionParam);
		for (ModuleConfig moduleConfig : moduleConfigs) {
			if (moduleConfig.getEnabled()) {
				SubFunctionType subFunctionType = SubFunctionType.valueOfSubFunction(moduleConfig.getType());
				SubFunctionConfig subFunctionConfig = moduleConfig.getConfig();
				SubFunction subFunction = null;
				// ORIGIN_TO_NEW and SET_FIELD write into destinationIssue with no change holder.
				// ORIGIN_TO_ORIGIN writes into a mutable copy of the source issue and passes the
				// holder, so those changes are recorded in it.
				switch (subFunctionType) {
				case COPY_FIELD_FROM_ORIGIN_TO_NEW:
					subFunction = new CopyFieldSubFunction(fieldsCopier, (CopyFieldSubFunctionConfig) subFunctionConfig,
							sourceIssue, destinationIssue, transitionComment, null, currentUser);
					break;
				case COPY_FIELD_FROM_ORIGIN_TO_ORIGIN:
					MutableIssue mutableSourceIssue = IssueUtils.makeIssueMutable(issueService, sourceIssue, currentUser);
					subFunction = new CopyFieldSubFunction(fieldsCopier, (CopyFieldSubFunctionConfig) subFunctionConfig,
							sourceIssue, mutableSourceIssue, transitionComment, holder, currentUser);
					break;
				case SET_FIELD:
					subFunction = new SetFieldSubFunction(fieldsCopier, (SetFieldSubFunctionConfig) subFunctionConfig,
							sourceIssue, destinationIssue, null, currentUser, macroParser);
					break;
				}
				// Stays null when the type matches no case, and is then dropped.
				if (subFunction != null) {
					subFunctions.add(subFunction);
				}
			}
		}
		return subFunctions;
	}

	@Override
	public List<SubFunction> apply(List<SubFunction> subFunctions, boolean isIssueCreation) {
		List<SubFunction> deferredSubFunctions = new ArrayList<>();
		for (SubFunction subFunction : subFunctions) {
			// Deferral applies only during creation; otherwise every sub-function runs now.
			if (isIssueCreation && IS_DEFERRED_CREATE_SUB_FUNCTION.test(subFunction)) {
				deferredSubFunctions.add(subFunction);
			} else {
				// A failing sub-function is logged and the loop goes on, so one bad field does not
				// stop the rest; failed ones are not returned for retry.
				try {
					subFunction.apply();
				} catch (Exception ex) {
					LOG.error("Could not copy to field : "
							+ subFunction.getSubFunctionConfig().getDestinationFieldId()
							+ " due to " + ex.getMessage(), ex);
				}
			}
		}

		// Deferred sub-functions keep their input order and have not been applied.
		return deferredSubFunctions;
	}

	private List<ModuleConfig> parseJson(String subFunctionParam) throws ParseException {
		List<ModuleConfig> moduleConfigs = new ArrayList<>();
		// A null or blank parameter yields an empty list without parsing.
		if (StringUtils.isNotBlank(subFunctionParam)) {
			JSONParser jsonParser = new JSONParser();
			// The top level must be a JSON array of objects; another shape fails with a
			// ClassCastException rather than a ParseException.
			List<JSONObject> jsonList = (List<JSONObject>) jsonParser.parse(subFunctionParam);

			for (JSONObject jsonObject : jsonList) {
				Boolean enabled = (Boolean) jsonObject.get("enabled");
				SubFunctionType subFunctionType = SubFunctionType.valueOfSubFunction((String) jsonObject.get("type"));
				JSONObject configObject = (JSONObject) jsonObject.get("config");

				SubFunctionConfig subFunctionConfig = null;
				SubFunctionConfigJsonParser subFunctionConfigJsonParser;
				// Both copy types share one config parser; only the ModuleConfig type string tells
				// them apart later.
				switch (subFunctionType) {
				case COPY_FIELD_FROM_ORIGIN_TO_NEW:
				case COPY_FIELD_FROM_ORIGIN_TO_ORIGIN:
					subFunctionConfigJsonParser = new CopyFieldSubFunctionConfigJsonParser();
					subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
					break;
				case SET_FIELD:
					subFunctionConfigJsonParser = new SetFieldSubFunctionConfigJsonParser();
					subFunctionConfig = subFunctionConfigJsonParser.parse(configObject);
					break;
				default:
					LOG.warn("Unsupported SubFunction");
				}

				// Entries with an unsupported type, or whose parser returns null, are dropped
				// silently.
				if (subFunctionConfig != null) {
					ModuleConfig moduleConfig = new ModuleConfig(subFunctionType.toString(), enabled, subFunctionConfig);
					moduleConfigs.add(moduleConfig);
				}
			}
		}
		return moduleConfigs;
	}

	@Override
	public List<ModuleConfig> getSubFunctionViewConfig(String subFunctionParam) {
		List<ModuleConfig> moduleConfigs = new ArrayList<>();
		try {
			// Config objects are changed in place: their field ids are replaced by labels, so the
			// result is for display only, not for building sub-functions. On a ParseException the
			// empty list from above is returned.
			moduleConfigs = parseJson(subFunctionParam);

			for (ModuleConfig moduleConfig : moduleConfigs) {
				SubFunctionConfig mainConfig = moduleConfig.getConfig();
				String destinationFieldId = mainConfig.getDestinationFieldId();
				if (UpdateIssueCustomFieldFunctionPluginFactory.isSpecialCopyDestination(destinationFieldId)) {
					// The lowercased id is put into the message key, so an id "ABC" is looked up
					// as "workflow-function.copyfields-function.abc.label".
					mainConfig.setDestinationFieldId(i18nHelper.getText(
							"workflow-function.copyfields-function." + destinationFieldId.toLowerCase() + ".label"));
				} else {
					mainConfig.setDestinationFieldId(getFieldUserFriendlyName(destinationFieldId));
				}
				// Only copy configs carry a source field; set-field configs keep just the
				// destination label.
				if (mainConfig instanceof CopyFieldSubFunctionConfig) {
					String sourceId = ((CopyFieldSubFunctionConfig) mainConfig).getSourceFieldId();
					if (isSpecialCopySource(sourceId)) {
						((CopyFieldSubFunctionConfig) mainConfig).setSourceFieldId(i18nHelper
								.getText("workflow-function.copyfields-function." + sourceId.toLowerCase() + ".label"));
					} else {
						((CopyFieldSubFunctionConfig) mainConfig).setSourceFieldId(getFieldUserFriendlyName(sourceId));	
					}
				}
			}
		} catch (ParseException ex) {
			LOG.error("failed to process Sub functions: " + ex.getMessage(), ex);
		}
		return moduleConfigs;
	}

	@Override
	public void setDestinationIssue(List<SubFunction> subFunctions, MutableIssue destinationIssue) {
		// Overwrites the destination on every sub-function, including those not deferred.
		for (SubFunction subFunction : subFunctions) {
			subFunction.setDestinationIssue(destinationIssue);
		}
	}

	/**
	 * Returns the field's name key rather than translated text, or "<fieldId> not found" when the
	 * manager has no such field.
	 */
	private String getFieldUserFriendlyName(String fieldId) {
		Field field = fieldManager.getField(fieldId);
		if (field != null) {
			return field.getNameKey();
		} else {
			return fieldId + " not found";
		}
	}

	/**
	 * Exact, case-sensitive match against the enum constant names; null or unknown names give
	 * false.
	 */
	private boolean isSpecialCopySource(String fieldName) {
		for (SpecialCopySource specialCopySource : specialCopySources) {
			if (specialCopySource.name().equals(fieldName)) {
				return true;
			}
		}
		return false;
	}
}
