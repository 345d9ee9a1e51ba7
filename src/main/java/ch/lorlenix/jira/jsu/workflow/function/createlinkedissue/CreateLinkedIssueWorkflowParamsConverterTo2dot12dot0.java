/*
 * Moves the older target settings into the current keys. A saved field.projectId becomes a
 * targetProjectType plus, for a real project, a projectId; the issue type always becomes
 * SELECTED_ISSUE_TYPE with the id copied from field.issueTypeId.
 */
package ch.lorlenix.jira.jsu.workflow.function.createlinkedissue;

import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsConverter;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import java.util.Map;

public class CreateLinkedIssueWorkflowParamsConverterTo2dot12dot0 implements
		WorkflowParamsConverter {

	private static final String OLD_FIELD_ISSUE_TYPE_ID = "field.issueTypeId";
	private static final String OLD_FIELD_PROJECT_ID = "field.projectId";
	/**
	 * Special values of the old field.projectId: "-1" takes the project from the origin
	 * description, and "-2" keeps the new issue in the same project.
	 */
	private static final String OLD_GET_TARGET_PROJECT_FROM_ORIGIN_DESCRIPTION = "-1";
	private static final String OLD_GET_TARGET_PROJECT_INSIDE_SAME_PROJECT = "-2";
	public static final String SINCE_VERSION = "2.12.0";

	@Override
	public String getSinceVersion() {
		return SINCE_VERSION;
	}

	@Override
	public Map<String, String> convertSavedParams(Map<String, ?> args) {
		Map<String,String> newArgs = WorkflowParamsUtil.transformToMapOfStringValues(args, false);

		// Arguments with neither old key are returned only converted to string values.
		if(!args.containsKey(OLD_FIELD_ISSUE_TYPE_ID)
				&& !args.containsKey(OLD_FIELD_PROJECT_ID)){
			return newArgs;
		}
		// For example, field.projectId "-2" gives SAME, "-1" gives PROJECT_VARIABLES, and "10000"
		// gives SELECTED_PROJECT with projectId "10000".
		if(OLD_GET_TARGET_PROJECT_INSIDE_SAME_PROJECT.equals(args
				.get(OLD_FIELD_PROJECT_ID))) {
			newArgs.put("targetProjectType", "SAME");
		} else if(OLD_GET_TARGET_PROJECT_FROM_ORIGIN_DESCRIPTION.equals(args
				.get(OLD_FIELD_PROJECT_ID))) {
			newArgs.put("targetProjectType", "PROJECT_VARIABLES");
		} else {
			newArgs.put("targetProjectType", "SELECTED_PROJECT");
			newArgs.put("projectId", newArgs.get(OLD_FIELD_PROJECT_ID));
		}

		// This runs even when only field.projectId was saved, in which case issueTypeId becomes
		// null. The old keys are not removed here.
		newArgs.put("targetIssueType", "SELECTED_ISSUE_TYPE");
		newArgs.put("issueTypeId", newArgs.get(OLD_FIELD_ISSUE_TYPE_ID));
		return newArgs;
	}
}
