package ch.lorlenix.jira.jsu.workflow.precondition;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.LicenseHelper;
import ch.lorlenix.jira.jsu.workflow.WorkflowExecutionContext;
import ch.lorlenix.jira.jsu.workflow.util.WorkflowParamsUtil;

import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all function that can use a precondition.
 */
public abstract class AbstractPreconditionAwareFunction extends AbstractJiraFunctionProvider {

    protected final Logger log = LoggerFactory.getLogger(this.getClass());
    private final LicenseService licenseService;
    private final AnalyticsService analyticsService;
    private final AnalyticsPluginInfo pluginInfo;

    public AbstractPreconditionAwareFunction(LicenseService licenseService, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        this.licenseService = licenseService;
        this.analyticsService = analyticsService;
        this.pluginInfo = pluginInfo;
    }

    /**
     * Should be implemented by WorkflowFunction which use a precondition
     *
     * @param transientVars the transient variables either from a  {@link Precondition} or from another WorkflowFunction
     * @param args          the workflow properties
     * @param ps            the PropertySet
     */
    protected abstract void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps) throws WorkflowException;

    /**
     * Will decide if the Function must be executed and delegates this to {@link AbstractPreconditionAwareFunction#executeFunction(Map, Map, PropertySet)} if returns{@code true}.
     * This method is final because no child is allowed to do any other business stuff then {@link AbstractPreconditionAwareFunction#executeFunction(Map, Map, PropertySet)}
     *
     * @param transientVars the transient variables either from a  {@link Precondition} or from another WorkflowFunction
     * @param args          the workflow properties
     * @param ps            the PropertySet
     */
    public final void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        // This runs before the mode is read, so the license is checked on every call, including
        // calls where the function ends up skipped.
        LicenseHelper.validateLicenseForFunction(licenseService.getLicenseState());

        // A missing or unrecognised mode yields ALWAYS, so unconfigured functions keep running
        // unconditionally.
        PreconditionAwareFunctionMode preconditionAwareFunctionMode = getPreconditionAwareFunctionMode(args);
        // When no precondition has stored a result, it counts as true. With no result, TRUE mode
        // runs the function and FALSE mode skips it.
        boolean preconditionResultValue = getPreconditionResultValue(transientVars);

        // Truth table: ALWAYS always runs. TRUE runs only on a true result. FALSE runs only on a
        // false result. For example, mode FALSE with result true is skipped.
        final boolean executeFunction = (preconditionAwareFunctionMode == PreconditionAwareFunctionMode.ALWAYS)
                || (preconditionAwareFunctionMode == PreconditionAwareFunctionMode.TRUE && preconditionResultValue)
                || (preconditionAwareFunctionMode == PreconditionAwareFunctionMode.FALSE && !preconditionResultValue);

        if (executeFunction) {
            // Analytics is optional. The event is posted only when the function actually runs, and
            // it is posted before the function, so a function that then throws is still counted.
            if (analyticsService != null && pluginInfo != null) {
                WorkflowExecutionContext context = new WorkflowExecutionContext(transientVars, args, ps);
                analyticsService.postEvent(AnalyticsEvent.WORKFLOW_EXTENSION_EXECUTION, new AnalyticsEventInfo.Builder()
                        .setCurrentUserAndTimestamp()
                        .setWorkflowComponent(pluginInfo.getPluginType())
                        .setParameterWorkflowPluginInfo(pluginInfo)
                        .setContextForFunction(context)
                        .build());
            }

            executeFunction(transientVars, args, ps);
        } else {
            // A skipped function is not an error; it is only reported at info level.
            if (log.isInfoEnabled()) {
                log.info("Post-Function was not executed due to Precondition was not satisfied! [Mode: " + preconditionAwareFunctionMode + ", Precondition Result: " + preconditionResultValue);
            }
        }
    }

    /**
     * Reads the mode by its prefix name. valueOf is case-sensitive and throws on null, so both a
     * missing value and an unknown name fall back to ALWAYS. Only a non-null unknown name is
     * logged as a warning.
     */
    private PreconditionAwareFunctionMode getPreconditionAwareFunctionMode(Map args) {
        String mode = WorkflowParamsUtil.getText(PreconditionAwareFunctionPluginFactory.PRECONDITION_AWARE_FUNCTION_MODE_PREFIX, args);
        try {
            return PreconditionAwareFunctionMode.valueOf(mode);
        } catch (Exception ex) {
            if (mode != null && log.isWarnEnabled()) {
                log.warn("Unknown PreconditionAwareFunction Mode '" + mode + "', will use " + PreconditionAwareFunctionMode.ALWAYS);
            }
            return PreconditionAwareFunctionMode.ALWAYS;
        }
    }

    /**
     * @param transientMap the transient MAP
     * @return the value of the preconditionResult
     */
    private boolean getPreconditionResultValue(Map<String, Object> transientMap) {
        // If the key is absent, the result counts as true. The stored value is cast straight to
        // Boolean.
        return (Boolean) transientMap.getOrDefault(Precondition.PRECONDITION_RESULT_VALUE, Boolean.TRUE);
    }
}
