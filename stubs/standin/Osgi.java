/*
 * Stand-in for the host (Jira): its OSGi container, an embedded Apache Felix framework. The
 * plug-in's BundleContextAware beans get the system bundle's context, where the host registers the
 * services that other apps export.
 */
package standin;

import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.comment.ServiceDeskCommentService;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class Osgi {

    private final Felix framework;
    private final File storage;

    public Osgi() throws Exception {
        storage = Files.createTempDirectory("osgi").toFile();
        Map<String, Object> config = new HashMap<>();
        config.put("org.osgi.framework.storage", storage.getPath());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        config.put("felix.service.urlhandlers", "false");
        framework = new Felix(config);
        framework.start();
        registerServiceDeskServices();
    }

    /**
     * The Service Desk app exports its services into the container; the stand-in registers its
     * in-memory ones (the instances of standin.Host) under their interface names.
     */
    private void registerServiceDeskServices() {
        for (Class<?> type : new Class<?>[] {ServiceDeskManager.class, PortalService.class, RequestTypeService.class,
                OrganizationService.class, ServiceDeskCommentService.class}) {
            getBundleContext().registerService(type.getName(), Host.get(type), null);
        }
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
        } finally {
            FileUtils.deleteQuietly(storage);
        }
    }
}
