/*
 * Answers priority questions for an issue, an issue context or a project and issue-type pair:
 * whether a priority is allowed, lookup by id, and the default. The constructor checks whether the
 * priority scheme manager class can be loaded and picks one of two inner implementations, and
 * every public method forwards to that choice. The simple implementation only checks for null and
 * ignores project and issue type. The scheme-aware one reaches the scheme manager through
 * reflection and checks the priority's id against the options allowed in the context built from
 * project and issue type.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.PriorityService;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("priorityService")
public class DefaultPriorityService implements PriorityService {
    private static final Logger              LOG = LoggerFactory.getLogger(DefaultPriorityService.class);

    /**
     * Assigned exactly once in the constructor and never replaced, so the choice made at startup
     * holds for the life of this component.
     */
    private PriorityService delegate;
    
    @Inject
    public DefaultPriorityService(@ComponentImport PriorityManager priorityManager) {
        try {
            // the priority scheme manager only exists on Jira 7.6+
            Class.forName("com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager");
            delegate = new Jira76PriorityService();
            LOG.info("using JIRA76 Priority Service.");
        } catch (ClassNotFoundException cnfe) {
            delegate = new Jira70PriorityService(priorityManager);
            LOG.info("using JIRA70 Priority Service.");
        }
    }
    
    @Override
    public boolean isPriortiyValidFor(Priority priority, Issue issue) {
        return delegate.isPriortiyValidFor(priority, issue);
    }

    @Override
    public boolean isPriortiyValidFor(Priority priority, IssueContext issueContext) {
        return delegate.isPriortiyValidFor(priority, issueContext);
    }

    @Override
    public boolean isPriortiyValidFor(String priorityId, long projectId, String issueTypeId) {
        return delegate.isPriortiyValidFor(priorityId, projectId, issueTypeId);
    }

    @Override
    public boolean isPriortiyValidFor(Priority priority, long projectId, String issueTypeId) {
        return delegate.isPriortiyValidFor(priority, projectId, issueTypeId);
    }

    @Override
    public Priority getPriority(String priorityId) {
        return delegate.getPriority(priorityId);
    }

    @Override
    public Priority getDefaultPriority(Long projectId, String issueTypeId) {
        return delegate.getDefaultPriority(projectId, issueTypeId);
    }

    
    /**
     * Priorities are global in this mode, so any non-null priority counts as valid whatever the
     * project or issue type.
     */
    private class Jira70PriorityService implements PriorityService {
        private final PriorityManager priorityManager;
        
        public Jira70PriorityService(PriorityManager priorityManager) {
            this.priorityManager = priorityManager;
        }
        
        @Override
        public boolean isPriortiyValidFor(Priority priority, Issue issue) {
            return priority != null;
        }

        @Override
        public boolean isPriortiyValidFor(Priority priority, IssueContext issueContext) {
            return priority != null;
        }

        @Override
        public boolean isPriortiyValidFor(String priorityId, long projectId, String issueTypeId) {
            // The string variant checks that the id resolves through the priority manager. An
            // unknown id therefore gives false.
            return priorityManager.getPriority(priorityId) != null;
        }

        @Override
        public boolean isPriortiyValidFor(Priority priority, long projectId, String issueTypeId) {
            return priority != null;
        }

        @Override
        public Priority getPriority(String priorityId) {
            return priorityManager.getPriority(priorityId);
        }

        @Override
        public Priority getDefaultPriority(Long projectId, String issueTypeId) {
            // Project and issue type are ignored and the single global default is returned.
            return priorityManager.getDefaultPriority();
        }
    }

    private class Jira76PriorityService implements PriorityService {
        private final Logger LOG   = LoggerFactory.getLogger(Jira76PriorityService.class);

        /**
         * The scheme manager instance and its three reflected methods are resolved once in the
         * constructor and reused on every call.
         */
        private Object prioritySchemaManagerImplementation;
        private Method getPriorityMethod;
        private Method getOptionsMethod;
        private Method getDefaultOptionMethod;
        
        public Jira76PriorityService() {
            try {
                final Class<?> prioritySchemeManagerClass = Class.forName("com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager");
                prioritySchemaManagerImplementation = ComponentAccessor.getComponent(prioritySchemeManagerClass);
                getPriorityMethod = prioritySchemeManagerClass.getDeclaredMethod("getPriority", String.class);
                getOptionsMethod = prioritySchemeManagerClass.getDeclaredMethod("getOptions", IssueContext.class);
                getDefaultOptionMethod = prioritySchemeManagerClass.getDeclaredMethod("getDefaultOption", IssueContext.class);
            } catch (Exception ex) {
                LOG.error("unable to initilise Jira 7.6+  Priority Service!", ex);
            }
        }
        
        @Override
        @SuppressWarnings("unchecked")
        public boolean isPriortiyValidFor(Priority priority, Issue issue) {
            // A null priority or issue is treated as invalid rather than raising an error.
            // Otherwise a context is built from the issue's project and type and handed to the
            // context variant.
            if (priority == null || issue == null) {
                return false;
            }

            // create issue context
            final IssueContext issueContext = new IssueContextImpl(issue.getProjectObject(), issue.getIssueType());

            return isPriortiyValidFor(priority, issueContext);
        }

        @Override
        @SuppressWarnings("unchecked")
        public  boolean isPriortiyValidFor(Priority priority, IssueContext issueContext) {
            if (priority == null || issueContext == null) {
                return false;
            }

            List<String> options = null;
            try {
                // The value returned by getOptions is treated as the list of priority ids allowed
                // for the context. The cast is unchecked.
                options = (List<String>)getOptionsMethod.invoke(prioritySchemaManagerImplementation, issueContext);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.error("failed to retrieve options!", e);
                // If the reflective call fails, an empty list is used, so the check answers false
                // instead of throwing.
                options = new ArrayList<>();
            }
            // Matching is by id string. For example, with options ["1", "3"] a priority whose id
            // is "3" is valid and one with id "2" is not.
            return options.contains(priority.getId());
        }

        @Override
        public boolean isPriortiyValidFor(String priorityId, long projectId, String issueTypeId) {
            // An empty or unknown id resolves to a null priority, which the next overload reports
            // as invalid.
            return isPriortiyValidFor(getPriority(priorityId), projectId, issueTypeId);
        }

        @Override
        public boolean isPriortiyValidFor(Priority priority, long projectId, String issueTypeId) {
            if (priority == null ||
                    issueTypeId == null) {
                return false;
            }

            // create issue context
            IssueContext issueContext = new IssueContextImpl(projectId, issueTypeId);
            return isPriortiyValidFor(priority, issueContext);
        }

        @Override
        public Priority getPriority(String priorityId) {
            // Null or empty ids return null without calling the scheme manager.
            if (StringUtils.isEmpty(priorityId)) {
                return null;
            }

            Priority priority = null;
            try {
                priority = (Priority)getPriorityMethod.invoke(prioritySchemaManagerImplementation, priorityId);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.error("failed to get priority!", e);
            }
            
            return priority;
        }

        @Override
        public Priority getDefaultPriority(Long projectId, String issueTypeId) {
            IssueContext issueContext = new IssueContextImpl(projectId, issueTypeId);
            try {
                // The scheme manager supplies only the default option's id. That id is resolved to
                // a Priority through getPriority, so a null or empty id gives a null result.
                final String priorityId = (String)getDefaultOptionMethod.invoke(prioritySchemaManagerImplementation, issueContext);
                return getPriority(priorityId);
            } catch (IllegalAccessException | InvocationTargetException e) {
                LOG.error("failed to retrieve default priority for project id=" + projectId + " and issue type id=" + issueTypeId + "!", e);
                return null;
            }
        }
    }
    
}
