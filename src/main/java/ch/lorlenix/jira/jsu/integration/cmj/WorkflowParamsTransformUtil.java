/*
 * Rebuilds workflow function argument maps for configuration export and import. Each transform
 * method starts a fresh result map and hands selected keys from the incoming args to the shared
 * ConfigurationUtil. Values that hold no references get a plain copy; link ends, JQL, users and
 * fields go through a copy-and-collect helper that also receives the ExportContext or
 * ImportContext. Export and import methods come in pairs that name the same keys in the same
 * order, so each import partner reads the keys its export side wrote. The copy-field pair walks
 * numbered keys, optionally under a prefix, until the first missing or empty source.
 */
package ch.lorlenix.jira.jsu.integration.cmj;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own beyond the ConfigurationUtil given at construction, so the same
 * instance serves repeated export and import calls.
 */
public class WorkflowParamsTransformUtil {

	/**
	 * General (transition spanning) JSU Arguments
	 */
	public static final String SCOPE_TYPE =  "scopeType";
	public static final String SCOPE_SOURCE = "source-scopeTarget";
	public static final String SCOPE_DESTINATION = "destination-scopeTarget";
	public static final String SCOPE_SOURCE_LINKEND = "scopeSource-linkEnd";
	public static final String SCOPE_DESTINATION_LINKEND ="scopeDestination-linkEnd";
	public static final String SCOPE_LINKEND = "linkEnd";
	public static final String SCOPE_SOURCE_JQL = "scopeSource-jql";
	public static final String SCOPE_DESTINATION_JQL = "scopeDestination-jql";
	/**
	 * Carried over by plain copy in both scope transforms, unlike the JQL keys above it.
	 */
	public static final String SCOPE_JQL_MAXISSUES = "maxAllowed-integerValue";


	/**
	 * Precondition JSU Arguments
	 */
	public static final String PRECONDITION_AWARE_MODE = "preconditionAwareFunctionMode-textValue";
	public static final String PRECONDITION_MODE =  "preconditionMode-textValue";
	public static final String PRECONDITION_NEGATE = "preconditionNegateResult-booleanValue";


	/**
	 * RunAs JSU Arguments
	 */
	public static final String RUN_AS_USER = "runAsUser-user";

	/**
	 * Attachment JSU Arguments
	 *
	 */
	public static final String ATTACHMENT_ENABLING_CUSTOM_FIELD_ID = "field.attachmentEnablingCustomFieldId";
	public static final String EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID = "field.existingAttachmentEnablingCustomFieldId";
	public static final String TRANSITION_ATTACHMENTS_OPERATION = "transitionAttachmentsOperation";

	/**
	 * Performs every copy and reference collection; all transform methods delegate to it.
	 */
	private final ConfigurationUtil configurationUtil;

	public WorkflowParamsTransformUtil(ConfigurationUtil configurationUtil) {
		this.configurationUtil = configurationUtil;
	}

	/**
	 * Copies the nine scope keys into a new map. SCOPE_TYPE, the two scope targets and the
	 * max-issues count are plain copies. The three link-end keys and the two JQL keys also go
	 * through export reference collection with exportContext. A JqlParseException from these
	 * configurationUtil calls propagates to the caller unchanged.
	 */
	public Map<String, String> transformScopeArgumentsForExport(Map<String, String> args,
    															ExportContext exportContext) throws JqlParseException {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValue(args, result, SCOPE_TYPE);
		configurationUtil.copyValue(args, result, SCOPE_SOURCE);
		configurationUtil.copyValue(args, result, SCOPE_DESTINATION);
		configurationUtil.copyValueAndCollectExportRefForLinkEnd(args, result, SCOPE_SOURCE_LINKEND, exportContext);
		configurationUtil.copyValueAndCollectExportRefForLinkEnd(args, result, SCOPE_DESTINATION_LINKEND, exportContext);
		configurationUtil.copyValueAndCollectExportRefForJql(args, result, SCOPE_SOURCE_JQL, exportContext);
		configurationUtil.copyValueAndCollectExportRefForJql(args, result, SCOPE_DESTINATION_JQL, exportContext);
		configurationUtil.copyValueAndCollectExportRefForLinkEnd(args, result, SCOPE_LINKEND, exportContext);
		configurationUtil.copyValue(args, result, SCOPE_JQL_MAXISSUES);

		return result;
	}

	/**
	 * Mirrors transformScopeArgumentsForExport with the import helpers and importContext. Keep the
	 * key list in step with the export side so that a value exported under a key is read back
	 * under the same key.
	 */
	public Map<String, String> transformScopeArgumentsForImport(Map<String, String> args,
																ImportContext importContext) throws JqlParseException {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValue(args, result, SCOPE_TYPE);
		configurationUtil.copyValue(args, result, SCOPE_SOURCE);
		configurationUtil.copyValue(args, result, SCOPE_DESTINATION);
		configurationUtil.copyValueAndCollectImportRefForLinkEnd(args, result, SCOPE_SOURCE_LINKEND, importContext);
		configurationUtil.copyValueAndCollectImportRefForLinkEnd(args, result, SCOPE_DESTINATION_LINKEND, importContext);
		configurationUtil.copyValueAndCollectImportRefForJql(args, result, SCOPE_SOURCE_JQL, importContext);
		configurationUtil.copyValueAndCollectImportRefForJql(args, result, SCOPE_DESTINATION_JQL, importContext);
		configurationUtil.copyValueAndCollectImportRefForLinkEnd(args, result, SCOPE_LINKEND, importContext);
		configurationUtil.copyValue(args, result, SCOPE_JQL_MAXISSUES);

		return result;
	}

	/**
	 * Precondition arguments hold no references, so all three keys are plain copies and
	 * exportContext is not read.
	 */
	public Map<String, String> transformPreconditionArgumentsForExport(Map<String, String> args,
																	   ExportContext exportContext) {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValue(args, result, PRECONDITION_AWARE_MODE);
		configurationUtil.copyValue(args, result, PRECONDITION_MODE);
		configurationUtil.copyValue(args, result, PRECONDITION_NEGATE);

		return result;
	}

	/**
	 * Delegates to the export variant with a null context. That variant never reads its context,
	 * so both directions produce the same map for the same args.
	 */
	public Map<String, String> transformPreconditionArgumentsForImport(Map<String, String> args,
																	   ImportContext importContext) {
		// no import refs to collect
		return transformPreconditionArgumentsForExport(args, null);
	}

	/**
	 * Only RUN_AS_USER is passed on, through the user export helper; no other key of args is named
	 * here.
	 */
	public Map<String, String> transformRunAsUserArgumentsForExport(Map<String, String> args,
																	ExportContext exportContext) {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValueAndCollectExportRefForUser(args, result, RUN_AS_USER, exportContext);

		return result;
	}

	/**
	 * Import partner of transformRunAsUserArgumentsForExport, using the user import helper on the
	 * same single key.
	 */
	public Map<String, String> transformRunAsUserArgumentsForImport(Map<String, String> args,
																	ImportContext importContext) {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValueAndCollectImportRefForUser(args, result, RUN_AS_USER, importContext);

		return result;
	}

	/**
	 * Uses an empty prefix, so keys are read as field.copyFieldSource1, field.copyFieldMode1 and
	 * so on.
	 */
	public Map<String, String> transformCopyFieldArgumentsForExport(Map<String, String> args,
			ExportContext exportContext) {
		return transformCopyFieldArgumentsForExport(args, "", exportContext);
	}

	/**
	 * For each index i, five keys are built as field. + copyFieldsPrefix + name + i. Mode,
	 * separator and createTargetValue are plain copies; source and destination go through the
	 * field export helper. For example, with prefix abc, index 2 reads field.abccopyFieldSource2.
	 */
	public Map<String, String> transformCopyFieldArgumentsForExport(Map<String, String> args,
																	String copyFieldsPrefix,
																	ExportContext exportContext) {
		Map<String, String> result = new HashMap<>();

		// Indices start at 1 and stop at the first i whose source key is absent or maps to the
		// empty string. With sources 1 = a, 2 = empty and 3 = b, only index 1 is handled, and
		// index 3 is never reached.
		for (int i = 1;
			 args.containsKey("field." + copyFieldsPrefix + "copyFieldSource" + i)
			 && !"".equals(args.get("field." + copyFieldsPrefix + "copyFieldSource" + i));
			 i++) {

			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "copyFieldMode" + i);
			configurationUtil.copyValueAndCollectExportRefForField(args, result,
					"field." + copyFieldsPrefix + "copyFieldSource" + i, exportContext);
			configurationUtil.copyValueAndCollectExportRefForField(args, result,
					"field." + copyFieldsPrefix + "copyFieldDestination" + i, exportContext);
			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "copyFieldSeparator" + i);
			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "createTargetValue" + i);
		}

		return result;
	}

	/**
	 * Empty-prefix form of the import transform, matching the export overload above.
	 */
	public Map<String, String> transformCopyFieldArgumentsForImport(Map<String, String> args,
			ImportContext importContext) {
		return transformCopyFieldArgumentsForImport(args, "", importContext);
	}

	/**
	 * Same key scheme as the export overload, with the field import helper for source and
	 * destination.
	 */
	public Map<String, String> transformCopyFieldArgumentsForImport(Map<String, String> args,
																	String copyFieldsPrefix,
																	ImportContext importContext) {
		Map<String, String> result = new HashMap<>();

		// Uses the same stop rule as the export loop, so an export and an import over the same
		// args visit the same indices.
		for (int i = 1;
			 args.containsKey("field." + copyFieldsPrefix + "copyFieldSource" + i)
			 && !"".equals(args.get("field." + copyFieldsPrefix + "copyFieldSource" + i));
			 i++) {

			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "copyFieldMode" + i);
			configurationUtil.copyValueAndCollectImportRefForField(args, result,
					"field." + copyFieldsPrefix + "copyFieldSource" + i, importContext);
			configurationUtil.copyValueAndCollectImportRefForField(args, result,
					"field." + copyFieldsPrefix + "copyFieldDestination" + i, importContext);
			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "copyFieldSeparator" + i);
			configurationUtil.copyValue(args, result, "field." + copyFieldsPrefix + "createTargetValue" + i);
		}

		return result;
	}

	/**
	 * Both attachment field-id keys go through field reference collection; the operation key holds
	 * no reference and is copied as is.
	 */
	public Map<String, String> transformCopyAttachmentArgumentsForExport(Map<String, String> args,
																		 ExportContext exportContext) {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValueAndCollectExportRefForField(args, result, ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, exportContext);
		configurationUtil.copyValueAndCollectExportRefForField(args, result, EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, exportContext);
		configurationUtil.copyValue(args, result, TRANSITION_ATTACHMENTS_OPERATION);

		return result;
	}

	/**
	 * Import partner of the attachment export, with the same three keys in the same order.
	 */
	public Map<String, String> transformCopyAttachmentArgumentsForImport(Map<String, String> args,
																		 ImportContext importContext) {
		Map<String, String> result = new HashMap<>();

		configurationUtil.copyValueAndCollectImportRefForField(args, result, ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, importContext);
		configurationUtil.copyValueAndCollectImportRefForField(args, result, EXISTING_ATTACHMENT_ENABLING_CUSTOM_FIELD_ID, importContext);
		configurationUtil.copyValue(args, result, TRANSITION_ATTACHMENTS_OPERATION);

		return result;
	}

}
