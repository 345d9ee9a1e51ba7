/*
 * Stand-in for the host (Jira): its OSGi container, an embedded Apache Felix framework. The
 * plug-in's BundleContextAware beans get the system bundle's context, where the host registers the
 * services that other apps export.
 */
package standin;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Osgi {

    private final Felix framework;

    public Osgi() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("osgi").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        framework = new Felix(config);
        framework.start();
    }

    public BundleContext getBundleContext() {
        return framework.getBundleContext();
    }

    public void stop() {
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (BundleException | InterruptedException e) {
            throw new IllegalStateException("the OSGi framework did not stop", e);
        }
    }
}
