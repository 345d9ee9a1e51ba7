/*
 * Wraps the three inputs OSWorkflow hands a workflow extension (transient variables, configured
 * arguments and the property set) together with a private scratch map of properties, and gives
 * typed access to them. The current or original issue is read from the transient variables, with a
 * database lookup by workflow entry id as the fallback when the variable is absent. The acting
 * user comes from a userKey argument when one is set, otherwise from the transient variables, and
 * is resolved through the user manager. setTransientVarValue writes into the caller's own map, so
 * its changes are seen by anyone sharing that map.
 */
package ch.lorlenix.jira.jsu.workflow;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.WorkflowUtil;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.util.TextUtils;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.HashMap;
import java.util.Map;

import org.ofbiz.core.entity.GenericEntityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowExecutionContext
{
    /**
     * Created from getClass(), so log output is filed under the concrete subclass's name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(this.getClass());

    // Workflow context:

    private final Map<String, Object> transientVars;

    private final Map<String, String> args;

    private final PropertySet propertySet;

    /**
     * Per-context scratch storage that starts empty and is not passed to the workflow engine.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();

    // Methods:

    public WorkflowExecutionContext(Map<String, Object> transientVars, Map<String, String> args,
            PropertySet propertySet)
    {
        this.transientVars = transientVars;
        this.args = args;
        this.propertySet = propertySet;
    }

    public Map<String, Object> getTransientVars()
    {
        return transientVars;
    }

    @SuppressWarnings("unchecked")
    public <S> S getTransientVarValue(String key)
    {
        // The cast is unchecked, so a wrong target type fails with ClassCastException at the
        // caller's assignment, while a missing key simply yields null.
        return (S) transientVars.get(key);
    }

    public void setTransientVarValue(String key, Object value)
    {
        transientVars.put(key, value);
    }

    public Map<String, String> getArgs()
    {
        return args;
    }

    public String getArgValue(String key)
    {
        return args.get(key);
    }

    public PropertySet getPropertySet()
    {
        return propertySet;
    }

    public Map<String, Object> getProperties()
    {
        return properties;
    }

    public void addProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <S> S getProperty(String key)
    {
        return (S) properties.get(key);
    }

    public boolean hasProperty(String key)
    {
        return properties.containsKey(key);
    }

    public Issue getCurrentIssue() throws DataAccessException
    {
        // first try to get issue from transientVars
        MutableIssue issue = getTransientVarValue("issue");
        // If the issue variable holds an Issue that is not a MutableIssue, the assignment above
        // already fails with ClassCastException.
        if (issue != null)
        {
            return issue;
        }
        else
        {
            // fallback in case the issue is not stored in transientVars
            return getIssueFromWorkflowEntry();
        }
    }

    protected Issue getOriginalIssue() throws DataAccessException
    {
        // Same lookup order as getCurrentIssue but keyed on originalissueobject; its fallback
        // loads the same stored issue, so without this variable original and current cannot be
        // told apart.
        Issue issue = getTransientVarValue("originalissueobject");
        if (issue != null)
        {
            return issue;
        }
        else
        {
            // fallback in case the issue is not stored in transientVars
            return getIssueFromWorkflowEntry();
        }
    }

    private MutableIssue getIssueFromWorkflowEntry() throws DataAccessException
    {
        WorkflowEntry entry = getTransientVarValue("entry");

        MutableIssue issue;
        try
        {
            // Requires the entry transient variable to be present; a database error is rethrown as
            // DataAccessException naming the entry id.
            issue = ComponentAccessor.getIssueManager().getIssueObjectByWorkflow(entry.getId());
        }
        catch (GenericEntityException gee)
        {
            throw new DataAccessException("Problem looking up issue with workflow entry id "
                    + entry.getId());
        }

        // A lookup that finds nothing also becomes DataAccessException, so this method never
        // returns null.
        if (issue == null)
        {
            throw new DataAccessException("No issue found with workflow entry id " + entry.getId());
        }
        return issue;
    }

    public ApplicationUser getCallerUser()
    {
        final String callerKey = getCallerKey();
        // When getCallerKey yields null, getUserByKey returns null without asking the user
        // manager.
        return getUserByKey(callerKey);
    }

    public String getCallerKey()
    {
        /*
         * Priority: 1. Function parameter 2. Transient var.
         */
        if (args != null)
        {
            final String userKey = args.get("userKey");
            // An explicit userKey argument wins when TextUtils.stringSet accepts it; otherwise the
            // caller recorded in the transient variables is used.
            if (TextUtils.stringSet(userKey))
            {
                return userKey;
            }
        }

        return WorkflowUtil.getCallerKey(transientVars);
    }

    public static ApplicationUser getUserByKey(String key)
    {
        // A null key short-circuits to null, so the user manager is never queried with it.
        return key != null ? ComponentAccessor.getUserManager().getUserByKey(key) : null;
    }
}
