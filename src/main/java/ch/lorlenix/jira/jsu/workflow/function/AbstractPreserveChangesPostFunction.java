package ch.lorlenix.jira.jsu.workflow.function;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsPluginInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.util.PreserveChanges;
import ch.lorlenix.jira.jsu.workflow.precondition.AbstractPreconditionAwareFunction;

import com.atlassian.jira.issue.util.IssueChangeHolder;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

/**
 * Base class for post functions that record their changes: the subclass works with an
 * IssueChangeHolder that starts with the transition's "changeItems" and hands them on to the
 * steps after it (see {@link PreserveChanges}).
 */
public abstract class AbstractPreserveChangesPostFunction extends AbstractPreconditionAwareFunction {

    public AbstractPreserveChangesPostFunction(LicenseService licenseService, AnalyticsService analyticsService, AnalyticsPluginInfo pluginInfo) {
        super(licenseService, analyticsService, pluginInfo);
    }

    /**
     * @param holder collects the changes; they are written back to the transient vars afterwards
     */
    protected abstract void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps, IssueChangeHolder holder) throws WorkflowException;

    @Override
    protected final void executeFunction(Map<String, Object> transientVars, Map<String, String> args, PropertySet ps) throws WorkflowException {
        try (PreserveChanges preserveChanges = new PreserveChanges(transientVars)) {
            executeFunction(transientVars, args, ps, preserveChanges.getIssueChangeHolder());
        } catch (WorkflowException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new WorkflowException(e);
        }
    }
}
