/*
 * Finds the customer organizations of an issue's service desk whose names appear in a
 * comma-separated list. getCustomerOrganizations resolves the service desk through the inherited
 * getServiceDesk, then reads organizations page by page through PagedResponseIterator, which is
 * fed by getOrganizations querying OrganizationService by reflection. A checked
 * JsdServiceException from a page fetch is rethrown unchecked inside the lambda and caught around
 * the loop, so service lookup failures end as a logged warning and an empty list rather than an
 * exception to the caller.
 */
package ch.lorlenix.jira.jsu.service.impl.jsd.organizationType;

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
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.portal.PortalService;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsdOrganizationServiceDelegateImpl extends AbstractJsdDelegate implements JsdOrganizationServiceDelegate {

  private static final Logger LOG = LoggerFactory.getLogger(JsdOrganizationServiceDelegateImpl.class);

  private static final String MSG_FMT_JSD_ORGS_ERR = "Unable to retrieve ServiceDesk organizations for service desk key ''{0}''.";

  /**
   * Cast from the constructor's Object argument and used only in getOrganizations, both to build
   * queries and, reflectively, to fetch pages.
   */
  private final OrganizationService orgService;

  /**
   * Arguments are typed Object and cast here, so a wrong type fails at construction with
   * ClassCastException.
   */
  public JsdOrganizationServiceDelegateImpl(Object serviceDeskManager, Object portalService, Object orgService) {
    super((ServiceDeskManager) serviceDeskManager, (PortalService) portalService);
    this.orgService = (OrganizationService) orgService;
  }

  @Override
  public List<CustomerOrganization> getCustomerOrganizations(ApplicationUser applicationUser, Issue targetIssue, String orgName) {
    // A missing project yields an empty list, as do a failed service desk lookup and a project
    // without a service desk below.
    Project project = targetIssue.getProjectObject();
    if (project == null) {
      LOG.error(MessageFormat.format("Issue ''{0}'' has no Jira project. Something is seriously corrupt here.", targetIssue.getKey()));
      return Collections.emptyList();
    }

    ServiceDesk serviceDesk;
    try {
      serviceDesk = getServiceDesk(project);
    } catch (JsdServiceException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return Collections.emptyList();
    }

    if (serviceDesk == null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug(project.getKey() + " is not a Service Desk project.");
      }
      return Collections.emptyList();
    }

    // Names are split on commas and trimmed but matched case-sensitively: "Alpha, Beta " gives
    // ["Alpha", "Beta"], so an organization named "beta" is skipped. A null orgName throws
    // NullPointerException here.
    List<String> listOrgNames = Arrays.stream(orgName.split(",")).map(String::trim).collect(Collectors.toList());
    List<CustomerOrganization> orgsListToUpdate = new ArrayList<>();
    try {
      // The lambda rewraps the checked JsdServiceException as JsdServiceRuntimeException with the
      // same message and cause, so the catch around the loop handles it.
      Iterator<CustomerOrganization> customerOrganizationIterator = new PagedResponseIterator<>((pagedRequest) -> {
        try {
          return getOrganizations(applicationUser, serviceDesk, pagedRequest);
        } catch (JsdServiceException ex) {
          throw new JsdServiceRuntimeException(ex.getMessage(), ex.getCause());
        }
      });

      while (customerOrganizationIterator.hasNext()) {
        CustomerOrganization customerOrganization = customerOrganizationIterator.next();
        // Null entries are skipped, and organizations sharing a matching name are all added, so
        // the result can hold several per name.
        if (customerOrganization != null && listOrgNames.contains(customerOrganization.getName())) {
          orgsListToUpdate.add(customerOrganization);
        }
      }
    } catch (JsdServiceRuntimeException ex) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(ex.getMessage(), ex.getCause());
      }
      return Collections.emptyList();
    }

    if (orgsListToUpdate.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("No organisation with name '" + orgName + "' found in target project " + project.getKey());
      }
    }

    return orgsListToUpdate;
  }

  /**
   * Builds a query limited to this service desk's id and the given page, calls getOrganizations
   * reflectively, and casts the result after verifyObjectClassOrInvokeMethod with PagedResponse
   * and "getOrNull".
   */
  private PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser applicationUser, ServiceDesk serviceDesk, PagedRequest pagedRequest)
      throws JsdServiceException {
    OrganizationsQuery organizationsQuery = orgService.newOrganizationsQueryBuilder().serviceDeskId(serviceDesk.getId()).pagedRequest(pagedRequest).build();

    try {
      Object orgOption = ReflectionUtil.invokeMethod(orgService, "getOrganizations", new Object[] { applicationUser, organizationsQuery },
          new Class[] { ApplicationUser.class, OrganizationsQuery.class });
      return (PagedResponse<CustomerOrganization>) ReflectionUtil.verifyObjectClassOrInvokeMethod(orgOption, PagedResponse.class, "getOrNull");
    } catch (InvocationTargetException ex) {
      // The target method's own exception becomes the cause; any other failure is wrapped as is.
      Throwable th = ex.getCause();
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_ORGS_ERR, serviceDesk.getProjectName()), th);
    } catch (Exception ex) {
      throw new JsdServiceException(MessageFormat.format(MSG_FMT_JSD_ORGS_ERR, serviceDesk.getProjectName()), ex);
    }
  }
}
