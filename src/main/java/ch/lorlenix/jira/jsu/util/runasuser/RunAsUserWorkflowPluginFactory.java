/*
 * Workflow plugin factory whose configuration is a single parameter, the run-as user, stored under
 * the key "runAsUser-user". Everything else comes from the shared simple-params base class.
 */
package ch.lorlenix.jira.jsu.util.runasuser;

import ch.lorlenix.jira.jsu.workflow.util.AbstractSimpleParamsWorkflowPluginFactory;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Collections;

/**
 * This factory produces a Post Function that allows to "run as" a specific user
 */
public class RunAsUserWorkflowPluginFactory extends AbstractSimpleParamsWorkflowPluginFactory {

	/**
	 * Public so other code can build the same key; the stored key is this prefix plus "-user".
	 */
	public static final String RUN_AS_USER_PREFIX = "runAsUser";
	private static final String RUN_AS_USER = RUN_AS_USER_PREFIX + "-user";

	public RunAsUserWorkflowPluginFactory(FieldManager fieldManager,
										  UserManager userManager,
										  ConstantsManager constantsManager) {
		super(fieldManager, userManager, constantsManager);
	}

	@Override
	protected Collection<String> getWorkflowParamNames() {
		return Collections.singletonList(RUN_AS_USER);
	}
}
