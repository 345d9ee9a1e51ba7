/*
 * Scheduled Jira service that reads a user, a JQL query and a target status from its configuration
 * and, on each run, forwards them to TransitionTriggerExecutionService. init must have run first
 * so the three fields are filled; run does nothing unless the plugin with the key it checks is
 * enabled and all three values are non-blank.
 */
package ch.lorlenix.jira.jsu.jiraservice;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.plugin.Plugin;
import com.opensymphony.module.propertyset.PropertySet;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class TransitionTriggerService
    extends AbstractService
{
    /**
     * Property names read from the service configuration in init.
     */
    private final static String KEY_USER = "user";
    private final static String KEY_JQL = "jql";
    private final static String KEY_TARGET_STATUS = "target-status";

    private String userName;
    private String jql;
    private String targetStatus;

    @Override
    public void init(PropertySet props)
        throws ObjectConfigurationException
    {
        super.init(props);

        userName = getProperty(KEY_USER);
        jql = getProperty(KEY_JQL);
        targetStatus = getProperty(KEY_TARGET_STATUS);

        log.info("TransitionTriggerService.init :" +
            " user=" + userName + " " +
            KEY_JQL + "='" + jql + "' " +
            KEY_TARGET_STATUS +  "=" + targetStatus);
    }

    @Override
    public void run()
    {
        // A disabled plugin is only warned about; the parameter check and the reflective call are
        // both skipped.
        if (!ComponentAccessor.getPluginAccessor().isPluginEnabled("com.googlecode.jira-suite-utilities")) {
            log.warn("TransitionTriggerService.run: Plugin JSU is not enabled, but service is still configured!");
        }
        else if (StringUtils.isBlank(userName) || StringUtils.isBlank(jql) || StringUtils.isBlank(targetStatus)) {
            // isBlank treats null, empty and whitespace-only values alike, so any unset property
            // stops the run here.
            log.debug("Not all parameters (userName, jql, targetStatus) set. Not doing anything.");
        }
        else {
            try {
                final Plugin jsuPlugin = ComponentAccessor.getPluginAccessor().getPlugin("com.googlecode.jira-suite-utilities");

                // reflection is needed to achieve plugin classloading
                //noinspection unchecked
                final Class<TransitionTriggerExecutionService> executionServiceClass =
                    (Class<TransitionTriggerExecutionService>) jsuPlugin.getClassLoader().loadClass(
                        TransitionTriggerExecutionService.class.getName()
                    );
                // The instance is fetched through OSGi by the class from the plugin's loader,
                // which may differ from the class this code was compiled against, so execute is
                // called reflectively instead of directly.
                final Object executionService = ComponentAccessor.getOSGiComponentInstanceOfType(executionServiceClass);
                final Method executeMethod = executionServiceClass.getDeclaredMethod(
                    "execute",
                    String.class, String.class, String.class
                );
                executeMethod.invoke(executionService, userName, jql, targetStatus);
            }
            catch (Exception ex) {
                // Covers lookup failures as well as exceptions thrown inside execute, which
                // reflection wraps, so a failing run only logs.
                log.error("failed to retrieve TransitionTriggerExecuteService!", ex);
            }
        }
    }

    @Override
    public ObjectConfiguration getObjectConfiguration()
        throws ObjectConfigurationException
    {
        return getObjectConfiguration("TRANSITIONTRIGGERSERVICE", "ch/lorlenix/jira/jsu/jiraservice/transitiontriggerservice.xml", null);
    }
}
