/*
 * Turns the three OSGi ServiceTracker callbacks into one setService hook that subclasses
 * implement. The service object is passed on add or modify, and null on removal.
 */
package ch.lorlenix.jira.jsu.service.impl;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ServiceTrackerCustomizer.
 */

public abstract class OsgiServiceLoader implements ServiceTrackerCustomizer {
    BundleContext bundleContext;

    private final static Logger LOG = LoggerFactory.getLogger(OsgiServiceLoader.class);

    public OsgiServiceLoader(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * Returning the service object keeps the reference tracked; the same object later arrives in
     * modifiedService and removedService.
     */
    public Object addingService(ServiceReference serviceReference) {
        LOG.info("ServiceTrackerCustomizer.addingService...");
        Object service = bundleContext.getService(serviceReference);
        setService(service);
        return service;
    }

    public void modifiedService(ServiceReference serviceReference, Object o) {
        setService(o);
        LOG.info("ServiceTrackerCustomizer.modifiedService...");
    }

    public void removedService(ServiceReference serviceReference, Object o) {
        // setService(null) runs before ungetService, so the subclass drops the object before the
        // bundle releases it.
        setService(null);
        bundleContext.ungetService(serviceReference);
        LOG.info("ServiceTrackerCustomizer.removedService...");
    }

    abstract protected void setService(Object service);

}
