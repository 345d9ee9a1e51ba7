/*
 * Sends analytics events when this app is enabled or disabled. Spring creates the bean and calls
 * afterPropertiesSet, which subscribes it to plugin events; destroy posts a DISABLED event and
 * then unsubscribes. While subscribed, each plugin-enabled event whose plugin key matches this
 * app's key posts an ENABLED event. Events for other plugins are ignored.
 */
package ch.lorlenix.jira.jsu.analytics;

import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEvent;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsEventInfo;
import ch.lorlenix.jira.jsu.analytics.service.AnalyticsService;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AppLifecycleEventListener implements InitializingBean, DisposableBean {

    private final PluginEventManager pluginEventManager;
    private final AnalyticsService analyticsService;
    /**
     * Read once in the constructor from the license manager, then compared with the key of every
     * enabled plugin.
     */
    private final String appPluginKey;
    /**
     * Guards register and unregister so that repeated calls subscribe or unsubscribe the listener
     * at most once.
     */
    private boolean registered = false;

    @Autowired
    public AppLifecycleEventListener(@ComponentImport PluginEventManager pluginEventManager, @ComponentImport PluginLicenseManager pluginLicenseManager, @Qualifier("analyticsService") AnalyticsService analyticsService) {
        this.pluginEventManager = pluginEventManager;
        this.analyticsService = analyticsService;

        // The key is fetched here, so every later enabled event is compared with this one cached
        // value.
        this.appPluginKey = pluginLicenseManager.getPluginKey();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after Spring has injected the dependencies, so pluginEventManager is set before it
        // is used.
        register();
    }

    @Override
    public void destroy() {
        // The event is posted before unregistering, while the analytics service is still reachable
        // from this bean.
        analyticsService.postEvent(AnalyticsEvent.DISABLED, new AnalyticsEventInfo());
        unregister();
    }

    @PluginEventListener
    public void onPluginEnabledEvent(final PluginEnabledEvent pluginEnabledEvent) {
        // Every plugin's enabled event reaches this listener, so a null plugin or a foreign key
        // stops here.
        if (!isPluginJsu(pluginEnabledEvent.getPlugin())) {
            // do nothing, we only care about our own app
            return;
        }

        analyticsService.postEvent(AnalyticsEvent.ENABLED, new AnalyticsEventInfo());
    }

    /**
     * A second call while already registered does nothing.
     */
    private void register() {
        if (!registered) {
            pluginEventManager.register(this);
            registered = true;
        }
    }

    /**
     * Does nothing if register never ran or unregister already ran.
     */
    private void unregister() {
        if (registered) {
            pluginEventManager.unregister(this);
            registered = false;
        }
    }

    private boolean isPluginJsu(final Plugin plugin) {
        // The null check comes first, so plugin.getKey() is only called on a real plugin.
        return plugin != null && appPluginKey.equals(plugin.getKey());
    }
}
