package ch.lorlenix.jira.jsu.service.impl.jsd;

import ch.lorlenix.jira.jsu.service.JsdServiceException;
import ch.lorlenix.jira.jsu.util.ReflectionUtil;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.portal.Portal;
import com.atlassian.servicedesk.api.portal.PortalService;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

/**
 * Abstract JSD delegate.
 */
public abstract class AbstractJsdDelegate {

    /**
     * These are MessageFormat patterns, so the doubled single quotes print as one literal quote.
     * For project key ABC the first one gives "Unable to retrieve ServiceDesk portal for project
     * key 'ABC'."
     */
    private static final String MSG_FMT_JSD_PORTAL_ERR = "Unable to retrieve ServiceDesk portal for project key ''{0}''.";
    private static final String MSG_FMT_JSD_PORTAL_KEY_ERR = "Unable to retrieve ServiceDesk portal key for project key ''{0}''.";
    private static final String MSG_FMT_JSD_SERVICE_DESK_ERR = "Unable to retrieve ServiceDesk for project key ''{0}''.";
    protected static final String MSG_FMT_NO_PROJ_ERR = "Issue ''{0}'' has no Jira project. Something is seriously corrupt here.";

    private final ServiceDeskManager serviceDeskManager;
    private final PortalService portalService;

    /**
     * Constructor.
     *
     * @param serviceDeskManager service desk manager.
     * @param portalService      portal service.
     */
    public AbstractJsdDelegate(final ServiceDeskManager serviceDeskManager, final PortalService portalService) {
        this.serviceDeskManager = serviceDeskManager;
        this.portalService = portalService;
    }

    /**
     * Gets the service desk for Jira project.
     *
     * @param project Jira project.
     * @return the service desk for Jira project or <code>null</code> if Jira project has no service desk.
     * @throws JsdServiceException if service desk retrieval failed.
     */
    protected ServiceDesk getServiceDesk(final Project project) throws JsdServiceException {
        try {
            // The service desk API is called through reflection. The result may be a ServiceDesk
            // itself or a wrapper that is unwrapped with getOrNull.
            final Object serviceDeskOption = ReflectionUtil.invokeMethod(serviceDeskManager,
                "getServiceDeskForProject", new Object[] {project}, new Class<?>[] {Project.class});
            return ReflectionUtil.verifyObjectClassOrInvokeMethod(serviceDeskOption, ServiceDesk.class, "getOrNull");
        } catch (final InvocationTargetException ex) {
            final Throwable th = ex.getCause();
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_SERVICE_DESK_ERR, project != null ? project.getKey() : null), th);
        } catch (final Exception ex) {
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_SERVICE_DESK_ERR, project != null ? project.getKey() : null), ex);
        }
    }

    /**
     * Gets the portal key for Jira project.
     *
     * @param project Jira project.
     * @param applicationUser current user.
     * @return the portal key for Jira project.
     * @throws JsdServiceException if portal key retrieval failed.
     */
    protected String getPortalKey(final Project project, final ApplicationUser applicationUser)
        throws JsdServiceException {
        // A failure in getPortal propagates with the portal message, not the portal key message.
        final Portal portal = getPortal(project, applicationUser);
        try {
            return (String) ReflectionUtil.invokeMethod(portal, "getKey");
        } catch (final InvocationTargetException ex) {
            final Throwable th = ex.getCause();
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_PORTAL_KEY_ERR, project != null ? project.getKey() : null), th);
        } catch (final Exception ex) {
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_PORTAL_KEY_ERR, project != null ? project.getKey() : null), ex);
        }
    }

    /**
     * Gets the portal for Jira project.
     *
     * @param project Jira project.
     * @param applicationUser current user.
     * @return the portal for Jira project or <code>null</code> if Jira project is no service desk.
     * @throws JsdServiceException if portal retrieval failed.
     */
    protected Portal getPortal(final Project project, final ApplicationUser applicationUser)
        throws JsdServiceException {
        try {
            // The arguments are in the order (user, project), matching the parameter types given
            // next.
            final Object portalOption = ReflectionUtil.invokeMethod(portalService,
                "getPortalForProject", new Object[] {applicationUser, project},
                new Class<?>[] {ApplicationUser.class, Project.class});
            // As with the service desk, the result may be a Portal directly or a wrapper unwrapped
            // with getOrNull.
            return ReflectionUtil.verifyObjectClassOrInvokeMethod(portalOption, Portal.class, "getOrNull");
        } catch (final InvocationTargetException ex) {
            final Throwable th = ex.getCause();
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_PORTAL_ERR, project != null ? project.getKey() : null), th);
        } catch (final Exception ex) {
            throw new JsdServiceException(
                MessageFormat.format(MSG_FMT_JSD_PORTAL_ERR, project != null ? project.getKey() : null), ex);
        }
    }
}
