/*
 * Handles the jqlQuery argument of one workflow class through the unhandled-argument hooks rather
 * than the argument DSL. describeArguments registers nothing. Both hooks act only when the class
 * name and the argument name match, and return every other value unchanged.
 */
package ch.lorlenix.jira.jsu.integration.cmj.check;

import ch.lorlenix.jira.jsu.integration.cmj.handlers.JsuWorkflowCheckHandler;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.botronsoft.cmj.spi.configuration.ExportContext;
import com.botronsoft.cmj.spi.configuration.ImportContext;

public class JqlCheckArgumentsDescriptor implements WorkflowCheckArgumentsDescriptor {
    private JsuWorkflowCheckHandler workflowParticipantHandler;
    private String className;

    /**
     * Argument name matched by both hooks.
     */
    private static final String JQL_QUERY = "jqlQuery";

    public JqlCheckArgumentsDescriptor(JsuWorkflowCheckHandler workflowParticipantHandler,
                                       String className) {
        this.workflowParticipantHandler = workflowParticipantHandler;
        this.className = className;
    }

    @Override
    public void describeArguments() {
        // no explicit arguments
    }

    @Override
    public String transformUnhandledArgumentForExport(String className, String argName, String argValue,
													  ExportContext exportContext) {
		// On export the return value of prepareJqlStringForExport is not used; the call is made
		// with exportContext, and argValue is returned as given.
		if (this.className.equals(className) && JQL_QUERY.equals(argName)) {
			try {
				workflowParticipantHandler.getConfigurationUtil().prepareJqlStringForExport(argValue, exportContext);
			} catch (JqlParseException e) {
				// JqlParseException is checked, so it is wrapped in an unchecked RuntimeException
				// to leave this method without a throws clause.
				throw new RuntimeException(e);
			}
		}
		return argValue;
	}

	@Override
	public String transformUnhandledArgumentForImport(String className, String argName, String argValue,
													  ImportContext importContext) {
		if (this.className.equals(className) && JQL_QUERY.equals(argName)) {
			// Unlike export, import returns the string produced by prepareJqlStringForImport in
			// place of argValue.
			return workflowParticipantHandler.getConfigurationUtil().prepareJqlStringForImport(argValue, importContext);
		}
		return argValue;
	}

}
