/*
 * Translates between service desk request type names and the value form "portalKey/requestTypeKey"
 * for an issue's project. getCustomerRequestTypeValue goes from a name to that value, and
 * getRequestTypeName goes from a VpOrigin object back to a name. Both resolve the service desk
 * through getServiceDeskForIssue and the portal key through the inherited getPortalKey, then scan
 * request types page by page through PagedResponseIterator, which is fed by getRequestTypes.
 * Request type keys and VpOrigin fields are read by reflection, and mismatches and failures
 * reported as JsdService exceptions are logged and returned as null.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.requestType;

import ch.lorlenix.jira.jsu.service.JsdServiceException;
import ch.lorlenix.jira.jsu.service.JsdServiceRuntimeException;
import ch.lorlenix.jira.jsu.service.impl.jsd.AbstractJsdDelegate;
import ch.lorlenix.jira.jsu.service.impl.jsd.PagedResponseIterator;
import ch.lorlenix.jira.jsu.util.ReflectionUtil;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeQuery;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsdRequestTypeServiceDelegateImpl extends AbstractJsdDelegate implements JsdRequestTypeServiceDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(JsdRequestTypeServiceDelegateImpl.class);

  private static final String JSD_REQ_TYPE_ERR = "Unable to retrieve ServiceDesk request types.";
  private static final String MSG_FMT_JSD_REQ_TYPE_KEY_ERR = "Unable to retrieve ServiceDesk request key ''{0}''.";
  private static final String MSG_FMT_JSD_VP_ORIGIN_ERR = "Unable to retrieve ServiceDesk vp origin type ''{0}''.";

  /**
   * Joins the portal key and the request type key in the value built by
   * getCustomerRequestTypeValue; for example "hr" and "leave" give "hr/leave".
   */
  public static final String SEPARATOR = "/";
  private final RequestTypeService requestTypeService;

  /**
   * Arguments are typed Object and cast here, so a wrong type fails at construction with
   * ClassCastException.
   */
  public JsdRequestTypeServiceDelegateImpl(Object serviceDeskManager, Object portalService, Object requestTypeService) {
    super((ServiceDeskManager) serviceDeskManager, (PortalService) portalService);
    this.requestTypeService = (RequestTypeService) requestTypeService;
  }

  /**
   * Returns null, after logging, when the issue has no project, the project is not a service desk,
   * or getServiceDesk throws JsdServiceException; both public methods then return null at once.
   */
  protected ServiceDesk getServiceDeskForIssue(Issue issue) {
    Project project = issue.getProjectObject();
    if (project == null) {
      if (LOG.isErrorEnabled()) {
        LOG.error(MessageFormat.format("Issue ''{0}'' has no Jira project. Something is seriously corrupt here.", issue.getKey()));
      }
      return null;
    }

    try {
      ServiceDesk serviceDesk = getServiceDesk(project);
      if (serviceDesk == null && LOG.isDebugEnabled()) {
        LOG.debug(project.getKey() + " is not a Service Desk project.");
      }
      return serviceDesk;
    } catch (JsdServiceException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return null;
    }
  }

  @Override
  public String getCustomerRequestTypeValue(ApplicationUser applicationUser, Issue targetIssue, String reqTypeName) {
    // The project itself is needed later for getPortalKey, so it is fetched and checked here as
    // well as inside getServiceDeskForIssue.
    Project project = targetIssue.getProjectObject();
    if (project == null) {
      if (LOG.isErrorEnabled()) {
        LOG.error(MessageFormat.format("Issue ''{0}'' has no Jira project. Something is seriously corrupt here.", targetIssue.getKey()));
      }
      return null;
    }

    ServiceDesk serviceDesk = getServiceDeskForIssue(targetIssue);
    if (serviceDesk == null) {
      return null;
    }

    String portalKey = null;
    try {
      // A null portal key or a failure fetching it ends the lookup, since no value can be built
      // without it.
      portalKey = getPortalKey(project, applicationUser);
      if (portalKey == null) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Portal key is null");
        }
        return null;
      }
    } catch (JsdServiceException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return null;
    }

    try {
      // The checked exception is rewrapped as unchecked with the same message and cause so the
      // surrounding multi-catch handles it.
      PagedResponseIterator<RequestType> requestTypeIterator = new PagedResponseIterator<>((pagedRequest) -> {
        try {
          return getRequestTypes(applicationUser, serviceDesk, pagedRequest);
        } catch (JsdServiceException ex) {
          throw new JsdServiceRuntimeException(ex.getMessage(), ex.getCause());
        }
      });

      while (requestTypeIterator.hasNext()) {
        RequestType requestType = requestTypeIterator.next();
        // Matches by exact name first, then requires the request type's issue type id, rendered as
        // a decimal string, to equal the target issue's issue type id; for example 7 and "7"
        // match.
        if (requestType != null && requestType.getName().equals(reqTypeName)) {

          // we need to verify the following: Jira request type -> Jira Issue Type -> JSD Request type
          if (Long.toString(requestType.getIssueTypeId()).equals(targetIssue.getIssueType().getId())) {
            String requestTypeKey = getRequestTypeKey(requestType);
            // A matching type without a key is only warned about and the scan continues, so a
            // later type of the same name can still produce a value.
            if (requestTypeKey != null) {
              return portalKey + SEPARATOR + requestTypeKey;

            } else {
              if (LOG.isWarnEnabled()) {
                LOG.warn("Customer request type key is null");
              }
            }
          }
        }
      }
    } catch (JsdServiceRuntimeException | JsdServiceException ex) {
      // Reached from a failed page fetch (unchecked) and from getRequestTypeKey (checked); either
      // ends the lookup with null without trying further types.
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return null;
    }

    // Falling out of the loop means no type matched both name and issue type, or every match
    // lacked a key.
    if (LOG.isDebugEnabled()) {
      LOG.debug("No request type with name '" + reqTypeName + "' found in target project " + project.getKey());
    }
    return null;
  }

  @Override
  public String getRequestTypeName(ApplicationUser applicationUser, Issue targetIssue, Object vpOrigin) {
    Project project = targetIssue.getProjectObject();
    if (project == null) {
      if (LOG.isErrorEnabled()) {
        LOG.error(MessageFormat.format("Issue ''{0}'' has no Jira project. Something is seriously corrupt here.", targetIssue.getKey()));
      }
      return null;
    }

    ServiceDesk serviceDesk = getServiceDeskForIssue(targetIssue);
    if (serviceDesk == null) {
      return null;
    }

    // This check follows the service desk lookup, so a null vpOrigin in a non-service-desk project
    // returns null without this error log.
    if (vpOrigin == null) {
      LOG.error("no vpOrigin object provided!");
      return null;
    }

    String requestTypeKey = null;
    try {
      String portalKey = getPortalKeyFromVpOrigin(vpOrigin);
      requestTypeKey = getRequestTypeKeyFromVpOrigin(vpOrigin);

      // check if value is a request type: it should from the right service desk
      if (StringUtils.isEmpty(requestTypeKey) || StringUtils.isEmpty(portalKey) || !portalKey.equals(getPortalKey(project, applicationUser))) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Value '" + vpOrigin + "' doesn't seem to be a proper VpOrigin or is not from " + targetIssue.getKey());
        }
        return null;
      }

    } catch (JsdServiceException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return null;
    }

    try {
      PagedResponseIterator<RequestType> requestTypeIterator = new PagedResponseIterator<>((pagedRequest) -> {
        try {
          return getRequestTypes(applicationUser, serviceDesk, pagedRequest);
        } catch (JsdServiceException ex) {
          throw new JsdServiceRuntimeException(ex.getMessage(), ex.getCause());
        }
      });

      // Types are matched by key only, not by issue type, and the first match wins; scan errors
      // are logged and fall through to the final null.
      while (requestTypeIterator.hasNext()) {
        RequestType requestType = requestTypeIterator.next();
        if (requestTypeKey.equals(getRequestTypeKey(requestType))) {
          return requestType.getName();
        }
      }
    } catch (JsdServiceRuntimeException | JsdServiceException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
    }

    return null;
  }

  /**
   * Builds a RequestTypeQuery for this service desk id and page, calls getRequestTypes
   * reflectively, and casts the result after verifyObjectClassOrInvokeMethod with PagedResponse
   * and "getOrNull".
   */
  private PagedResponse<RequestType> getRequestTypes(ApplicationUser au, ServiceDesk sd, PagedRequest pagedRequest) throws JsdServiceException {
    RequestTypeQuery rtq = requestTypeService.newQueryBuilder().serviceDesk(sd.getId()).pagedRequest(pagedRequest).build();
    try {
      Object reqTypeOption = ReflectionUtil.invokeMethod(requestTypeService, "getRequestTypes", new Object[] { au, rtq },
          new Class[] { ApplicationUser.class, RequestTypeQuery.class });
      return (PagedResponse<RequestType>) ReflectionUtil.verifyObjectClassOrInvokeMethod(reqTypeOption, PagedResponse.class, "getOrNull");

    } catch (InvocationTargetException ex) {
      Throwable th = ex.getCause();
      throw new JsdServiceException(JSD_REQ_TYPE_ERR, th);
    } catch (Exception ex) {
      throw new JsdServiceException(JSD_REQ_TYPE_ERR, ex);
    }
  }

  /**
   * getKey is called by reflection; a non-String result fails the cast and is wrapped like any
   * other exception.
   */
  private String getRequestTypeKey(RequestType requestType) throws JsdServiceException {
    try {
      return (String) ReflectionUtil.invokeMethod(requestType, "getKey");
    } catch (InvocationTargetException ex) {
      Throwable th = ex.getCause();
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_REQ_TYPE_KEY_ERR, requestType != null ? requestType.getName() : null), th);
    } catch (Exception ex) {
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_REQ_TYPE_KEY_ERR, requestType != null ? requestType.getName() : null), ex);

    }
  }

  private String getRequestTypeKeyFromVpOrigin(Object vpOrigin) throws JsdServiceException {
    return getFromVpOrigin(vpOrigin, "getRequestTypeKey");
  }

  private String getPortalKeyFromVpOrigin(Object vpOrigin) throws JsdServiceException {
    return getFromVpOrigin(vpOrigin, "getPortalKey");
  }

  private String getFromVpOrigin(Object vpOrigin, String methodName) throws JsdServiceException {
    // The assert runs only when assertions are enabled; otherwise any object is passed on, and a
    // failed reflective call or cast surfaces as JsdServiceException.
    assert "VpOrigin".equals(vpOrigin.getClass().getSimpleName())
        : "Didn't got a VpOrigin as value for request type. Either JSD's behaviour has changed or there is a bug in JSU.";
    try {
      return (String) ReflectionUtil.invokeMethod(vpOrigin, methodName);
    } catch (InvocationTargetException ex) {
      Throwable th = ex.getCause();
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_VP_ORIGIN_ERR, methodName), th);
    } catch (Exception ex) {
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_VP_ORIGIN_ERR, methodName), ex);
    }
  }

}
