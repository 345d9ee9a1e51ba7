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
        registerServiceDeskServices();
        getBundleContext().registerService(ServiceDeskCommentService.class.getName(), Host.get(ServiceDeskCommentService.class), null);
    }

    /**
     * The Service Desk app exports its services into the container; the stand-in registers its
     * in-memory ones (the instances of standin.Host) under their interface names.
     */
    private void registerServiceDeskServices() {
        for (Class<?> type : new Class<?>[] {ServiceDeskManager.class, PortalService.class, RequestTypeService.class,
                OrganizationService.class}) {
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
        }
    }
}
