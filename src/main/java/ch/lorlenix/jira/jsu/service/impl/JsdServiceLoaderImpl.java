/*
 * Gives access to Service Desk request-type, organization and comment operations while the Service
 * Desk services may appear or disappear at runtime. setBundleContext opens five OSGi service
 * trackers keyed by interface name. Each tracker's OsgiServiceLoader subclass stores the tracked
 * object, or null on removal, in a field and rebuilds the delegates that depend on it. A delegate
 * is a working implementation only while every service it checks for is present, and a no-op
 * otherwise. The public methods forward to whichever delegate is current, and destroy closes the
 * trackers.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.service.JsdService;
import ch.lorlenix.jira.jsu.service.impl.jsd.comment.JsdCommentServiceDelegate;
import ch.lorlenix.jira.jsu.service.impl.jsd.comment.JsdCommentServiceDelegateImpl;
import ch.lorlenix.jira.jsu.service.impl.jsd.comment.NoOpJsdCommentServiceDelegateImpl;
import ch.lorlenix.jira.jsu.service.impl.jsd.organizationType.JsdOrganizationServiceDelegate;
import ch.lorlenix.jira.jsu.service.impl.jsd.organizationType.JsdOrganizationServiceDelegateImpl;
import ch.lorlenix.jira.jsu.service.impl.jsd.organizationType.NoOpJsdOrganizationServiceDelegateImpl;
import ch.lorlenix.jira.jsu.service.impl.jsd.requestType.JsdRequestTypeServiceDelegate;
import ch.lorlenix.jira.jsu.service.impl.jsd.requestType.JsdRequestTypeServiceDelegateImpl;
import ch.lorlenix.jira.jsu.service.impl.jsd.requestType.NoOpJsdRequestTypeServiceDelegateImpl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Service;

@Service
public class JsdServiceLoaderImpl implements JsdService, BundleContextAware, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(JsdServiceLoaderImpl.class);

    /**
     * The delegates are static, so all instances of this class share them and the latest rebuild
     * wins; they start as no-ops so calls made before any service is tracked still have a target.
     */
    private static JsdRequestTypeServiceDelegate reqDelegate = new NoOpJsdRequestTypeServiceDelegateImpl();
    private static JsdOrganizationServiceDelegate orgDelegate = new NoOpJsdOrganizationServiceDelegateImpl();
    private static JsdCommentServiceDelegate commentDelegate = new NoOpJsdCommentServiceDelegateImpl();
    private ServiceTracker reqTypeServiceTracker;
    private ServiceTracker serviceDeskManagerTracker;
    private ServiceTracker portalServiceTracker;
    private ServiceTracker orgServiceTracker;
    private ServiceTracker serviceDeskCommentServiceTracker;
    /**
     * Held as plain Object, so this class names the Service Desk interfaces only as strings; null
     * means the service is not currently tracked.
     */
    private Object requestTypeService;
    private Object serviceDeskManager;
    private Object portalService;
    private Object orgService;
    private Object serviceDeskCommentService;

    public JsdServiceLoaderImpl() {
        LOG.info("JsdService constructor called.");
    }

    @Override
    public void setBundleContext(BundleContext bundleContext) {

        if (LOG.isInfoEnabled()) {
            LOG.info("JsdService.setBundleContext.");
        }
        // On add or modify the anonymous setService receives the service object, and on removal it
        // receives null, which drops the request-type delegate back to its no-op form.
        this.reqTypeServiceTracker = new ServiceTracker(
                bundleContext,
                "com.atlassian.servicedesk.api.requesttype.RequestTypeService", new OsgiServiceLoader(bundleContext) {
            public void setService(Object requestTypeService) {
                JsdServiceLoaderImpl.this.requestTypeService = requestTypeService;
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initialising the RequestTypeService.");
                }
                reInitialiseDelegate();
            }
        });
        // The ServiceDeskManager feeds both the request-type and the organization delegate, so a
        // change to it rebuilds both.
        this.serviceDeskManagerTracker = new ServiceTracker(
                bundleContext,
                "com.atlassian.servicedesk.api.ServiceDeskManager", new OsgiServiceLoader(bundleContext) {
            public void setService(Object serviceDeskManager) {
                JsdServiceLoaderImpl.this.serviceDeskManager = serviceDeskManager;
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initialising the ServiceDeskManager.");
                }
                reInitialiseDelegate();
                reInitialiseOrgDelegate();
            }
        });
        // The portal service is also handed to the organization delegate, so both delegates are
        // rebuilt here as well.
        this.portalServiceTracker = new ServiceTracker(
                bundleContext,
                "com.atlassian.servicedesk.api.portal.PortalService", new OsgiServiceLoader(bundleContext) {
            public void setService(Object portalService) {
                JsdServiceLoaderImpl.this.portalService = portalService;
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initialising the PortalService.");
                }
                reInitialiseDelegate();
                reInitialiseOrgDelegate();
            }
        });

        this.orgServiceTracker = new ServiceTracker(
                bundleContext,
                "com.atlassian.servicedesk.api.organization.OrganizationService", new OsgiServiceLoader(bundleContext) {
            public void setService(Object orgService) {
                JsdServiceLoaderImpl.this.orgService = orgService;
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initialising the Organization.");
                }
                reInitialiseOrgDelegate();
            }
        });

        this.serviceDeskCommentServiceTracker = new ServiceTracker(
                bundleContext,
                "com.atlassian.servicedesk.api.comment.ServiceDeskCommentService", new OsgiServiceLoader(bundleContext) {
            @Override
            protected void setService(Object service) {
                JsdServiceLoaderImpl.this.serviceDeskCommentService = service;
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initialising the ServiceDeskCommentService");
                }
                reInitialiseCommentDelegate();
            }
        });

        // Opening comes after all trackers are built; ServiceTracker.open calls addingService for
        // services already registered, so delegates can be rebuilt during this sequence.
        this.reqTypeServiceTracker.open();
        this.serviceDeskManagerTracker.open();
        this.portalServiceTracker.open();
        this.orgServiceTracker.open();
        this.serviceDeskCommentServiceTracker.open();
    }

    /**
     * Null checks let destroy run even if setBundleContext never built the trackers; closing a
     * tracker reports each tracked service as removed, which resets the delegates to no-ops.
     */
    public void destroy() throws Exception {
        if (this.reqTypeServiceTracker != null) {
            this.reqTypeServiceTracker.close();
        }
        if (this.serviceDeskManagerTracker != null) {
            this.serviceDeskManagerTracker.close();
        }
        if (this.portalServiceTracker != null) {
            this.portalServiceTracker.close();
        }
        if (this.orgServiceTracker != null) {
            this.orgServiceTracker.close();
        }
        if (this.serviceDeskCommentServiceTracker != null) {
            this.serviceDeskCommentServiceTracker.close();
        }
    }

    /**
     * All three services are required: if, for example, only the portal service has been removed,
     * portalService is null and the no-op delegate is installed.
     */
    private void reInitialiseDelegate() {
        if ((requestTypeService == null) || (serviceDeskManager == null) || (portalService == null)) {
            reqDelegate = new NoOpJsdRequestTypeServiceDelegateImpl();
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("All the required services found, now initialize the reqDelegate.");
            }

            reqDelegate = new JsdRequestTypeServiceDelegateImpl(serviceDeskManager, portalService, requestTypeService);
        }
    }

    private void reInitialiseOrgDelegate()
    {
        // Only the manager and the organization service are checked; portalService is passed as it
        // currently stands.
        if ((serviceDeskManager == null) || (orgService == null)) {
            orgDelegate = new NoOpJsdOrganizationServiceDelegateImpl();
        } else {
            if (LOG.isInfoEnabled()) {
                LOG.info("All the required services for organization found,now initialize the orgdelegate.");
            }
            orgDelegate = new JsdOrganizationServiceDelegateImpl(serviceDeskManager, portalService, orgService);
        }
    }

    /**
     * The comment delegate depends on a single service, so its presence alone decides between the
     * real and the no-op delegate.
     */
    private void reInitialiseCommentDelegate() {
        if (serviceDeskCommentService != null) {
            commentDelegate = new JsdCommentServiceDelegateImpl(serviceDeskCommentService);
        } else {
            commentDelegate = new NoOpJsdCommentServiceDelegateImpl();
        }
    }

    /**
     * The static field is read at call time, so each call reaches whichever delegate the last
     * tracker event installed.
     */
    @Override
    public String getCustomerRequestTypeValue(ApplicationUser user, Issue issue, String fieldName) {
        return reqDelegate.getCustomerRequestTypeValue(user, issue, fieldName);
    }

    @Override
    public String getRequestTypeName(ApplicationUser user, Issue issue, Object vpOrigin) {
        return reqDelegate.getRequestTypeName(user, issue, vpOrigin);
    }

    @Override
    public List getCustomerOrganizations(ApplicationUser user, Issue issue, String fieldName) {
        return orgDelegate.getCustomerOrganizations(user, issue, fieldName);
    }

    @Override
    public void createServiceDeskComment(final ApplicationUser user, final ApplicationUser author, final String body, final Issue issue, final boolean publicComment) {
        commentDelegate.createServiceDeskComment(user, author, body, issue, publicComment);
    }
}
