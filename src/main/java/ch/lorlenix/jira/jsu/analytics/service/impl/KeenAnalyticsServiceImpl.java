/*
 * Sends analytics events to the Keen service through a KeenClient built at construction from the
 * write key and project id properties. Global properties are attached to the client at start: a
 * host map with the Jira version and license details, and a plugin map with this app's license
 * flags. They are rebuilt lazily: a plugin license change only sets shouldRebuildGlobalInfo, and
 * the next postEvent rebuilds them before sending. Each event is sent as a map holding its event
 * info under the key eventInfo. Failures during set-up or posting are logged at debug level and
 * swallowed, so callers never see an exception from here.
 */
package ch.lorlenix.jira.jsu.analytics.service.impl;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventMap;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;
import ch.lorlenix.jira.jsu.analytics.service.PropertyKeys;

import com.atlassian.event.api.EventListener;
import com.atlassian.extras.api.jira.JiraLicense;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@PropertySource("classpath:application.properties")
@Service
@Qualifier("keenAnalyticsService")
public class KeenAnalyticsServiceImpl implements AnalyticsService {
    private static final Logger LOG = LoggerFactory.getLogger(KeenAnalyticsServiceImpl.class);
    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final PluginAccessor pluginAccessor;
    @ComponentImport
    private final JiraLicenseManager jiraLicenseManager;
    @ComponentImport
    private final BuildUtilsInfo buildUtilsInfo;
    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final Environment environment;

    /**
     * Stays null when building the client fails; postEvent checks for null and for isActive before
     * using it.
     */
    private KeenClient keenClient;
    /**
     * Set by handleEvent and cleared at the end of every prepareGlobalInfo call.
     */
    private boolean shouldRebuildGlobalInfo;

    @Autowired
    public KeenAnalyticsServiceImpl(Environment environment, PluginLicenseManager pluginLicenseManager, PluginAccessor pluginAccessor,
                                    JiraLicenseManager jiraLicenseManager, BuildUtilsInfo buildUtilsInfo,
                                    PluginLicenseEventRegistry pluginLicenseEventRegistry) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.environment = environment;
        this.pluginAccessor = pluginAccessor;
        this.jiraLicenseManager = jiraLicenseManager;
        this.buildUtilsInfo = buildUtilsInfo;
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;

        final String writeKey = environment.getProperty(PropertyKeys.ANALYTICS_KEEN_WRITE_KEY.getValue());
        final String projectId = environment.getProperty(PropertyKeys.ANALYTICS_KEEN_PROJECT_ID.getValue());
        initializeKeenClient(projectId, writeKey);
        // Registration makes handleEvent receive license change events for this instance.
        this.pluginLicenseEventRegistry.register(this);
    }

    private void initializeKeenClient(String projectId, String writeKey) {
        // Catching Throwable lets the bean be created even when any step fails, leaving the client
        // missing, or present but without a project or global properties.
        try {
            keenClient = new JavaKeenClientBuilder().build();
            KeenClient.initialize(keenClient);

            LOG.debug("initialized keen client.");
            // The read key is passed as null.
            final KeenProject keenProject = new KeenProject(projectId, writeKey, null);
            keenClient.setDefaultProject(keenProject);

            // Keen adds these global properties to every event the client sends.
            keenClient.setGlobalProperties(prepareGlobalInfo());
        } catch (Throwable e) {
            LOG.debug("Error while initializing keen client", e);
        }
    }

    @EventListener
    public void handleEvent(PluginLicenseChangeEvent event) {
        // Only marks the global info as stale; the rebuild happens on the next posted event, not
        // here.
        shouldRebuildGlobalInfo = true;
    }

    private Map<String, Object> prepareGlobalInfo() {
        final Map<String, Object> pluginInfo = new HashMap<>();
        final Map<String, Object> hostInfo = new HashMap<>();
        // The outer map holds references to the two inner maps, which are filled afterwards, so
        // whatever was put before a failure is still returned.
        final Map<String, Object> globalInfo = new HashMap<String, Object>() {{
            put("hostInfo", hostInfo);
            put("pluginInfo", pluginInfo);
        }};
        try {
            Plugin jsuPlugin = pluginAccessor.getPlugin(pluginLicenseManager.getPluginKey());
            // getOrElse yields null when no plugin license exists. The first license call below
            // then throws NullPointerException, which is caught at the end, so pluginInfo keeps
            // only pluginKey and version while hostInfo is already complete.
            PluginLicense license = pluginLicenseManager.getLicense().getOrElse((PluginLicense) null);

            hostInfo.put("hostVersion", buildUtilsInfo.getVersion());
            hostInfo.put("hostEdition", buildUtilsInfo.getApplicationBuildNumber());
            pluginInfo.put("pluginKey", pluginLicenseManager.getPluginKey());
            // Falls back to the configured app version when the accessor cannot find the plugin.
            pluginInfo.put("version", jsuPlugin != null ? jsuPlugin.getPluginInformation().getVersion() : environment.getProperty(PropertyKeys.JSU_APP_VERSION.getValue()));

            // Uses the first license the iterator yields; with no licenses, next() throws
            // NoSuchElementException and the remaining host and plugin entries are skipped.
            final LicenseDetails hostLicenseDetails = jiraLicenseManager.getLicenses().iterator().next();
            final JiraLicense jiraLicense = hostLicenseDetails.getJiraLicense();

            hostInfo.put("hostIsEvaluation", hostLicenseDetails.isEvaluation());
            hostInfo.put("hostIsDataCenter", hostLicenseDetails.isDataCenter());
            hostInfo.put("hostIsDeveloper", hostLicenseDetails.isDeveloper());
            hostInfo.put("hostSEN", hostLicenseDetails.getSupportEntitlementNumber());
            hostInfo.put("hostServerId", jiraLicense.getServerId());
            hostInfo.put("hostMaxUser", jiraLicense.getMaximumNumberOfUsers());
            hostInfo.put("hostLicenseType", hostLicenseDetails.getLicenseType());

            pluginInfo.put("isUnlimitedNumberOfUsers", license.isUnlimitedNumberOfUsers());
            pluginInfo.put("isDataCenter", license.isDataCenter());
            pluginInfo.put("isEvaluation", license.isEvaluation());
            pluginInfo.put("isSubscription", license.isSubscription());
            pluginInfo.put("isMaintenanceExpired", license.isMaintenanceExpired());

            pluginInfo.put("license", new HashMap<String, Object>() {{
                put("licenseType", license.getLicenseType());
                // licenseError holds the error's enum name, or NONE when no error is defined; the
                // support entitlement number is added only when present.
                put("licenseError", license.getError().isDefined() ? ((LicenseError) license.getError().get()).name() : "NONE");
                if (license.getSupportEntitlementNumber().isDefined()) {
                    put("supportEntitlementNumber", license.getSupportEntitlementNumber().get());
                }
            }});

        } catch (Exception e) {
            LOG.debug("Error while preparing keen globalInfo", e);
        }

        // Cleared even after a failure, so a partly built map is kept until the next license
        // change.
        shouldRebuildGlobalInfo = false;
        return globalInfo;
    }

    private Map<String, Object> prepareEventInfo(AnalyticsEventInfo event) throws IllegalAccessException {
        final Map<String, Object> eventInfo = new HashMap<>();
        // A null info, as for lifecycle events, still produces an eventInfo key with an empty map;
        // reflection errors from build propagate to postEvent.
        Map<String, Object> eventInfoMap = event != null ? AnalyticsEventMap.build(event) : new HashMap<>();
        eventInfo.put("eventInfo", eventInfoMap);
        return eventInfo;
    }

    private void postEvent(String eventName, Map<String, Object> eventDataMap) {
        // Queues the event for background sending with no callback, so delivery failures are not
        // reported here.
        keenClient.addEventAsync(eventName, eventDataMap, null);
    }

    @Override
    public void postEvent(AnalyticsEvent event, AnalyticsEventInfo eventInfo) {
        if (keenClient == null || !keenClient.isActive()) return;
        // the event info is left out for plugin lifecycle events
        AnalyticsEventInfo loadedEventInfo = eventInfo;
        if (event == AnalyticsEvent.INSTALLED ||
                event == AnalyticsEvent.ENABLED ||
                event == AnalyticsEvent.DISABLED ||
                event == AnalyticsEvent.UNINSTALLED) {
            loadedEventInfo = null;
        }
        try {
            final Map<String, Object> eventDataMap = prepareEventInfo(loadedEventInfo);

            LOG.debug("Posting analytics with collection name: " + event.getName());
            // Rebuilding before sending means the first event after a license change already
            // carries the new global properties.
            if (shouldRebuildGlobalInfo) {
                keenClient.setGlobalProperties(prepareGlobalInfo());
            }
            postEvent(event.getName(), eventDataMap);
        } catch (Exception e) {
            LOG.debug("Error with while posting keen event", e);
        }
    }
}
