/*
 * Web action that lets a user pick one of their favourite filters and a target project, then start
 * a bulk copy of the filter's issues. A POST goes through execute, which requires membership in
 * the bulk copy group and admin permission on the target project before the inherited execute runs
 * doValidation and then doExecute. doExecute builds DeepCopySettings and a Processor from the
 * bound form fields and registers the processor with ProcessorManager to get an id. It then runs
 * the copy on a separate thread and redirects to the progress page with that id and the display
 * names. The getters feed the form view, and doDefault preselects the copy options before the form
 * is first shown.
 */
package ch.lorlenix.jira.jsu.action.bulkcopy;

import ch.lorlenix.jira.jsu.config.DistinctFieldNames;
import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LicenseStateResult;
import ch.lorlenix.jira.jsu.util.SearchResultsResolver;
import ch.lorlenix.jira.jsu.util.field.FieldCollectionsUtils;
import ch.lorlenix.jira.jsu.util.issuedeepcopier.DeepCopySettings;
import ch.lorlenix.jira.jsu.util.issuedeepcopier.IssueDeepCopier;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

@Scanned
public class JSUBulkCopyIssuesActionSupport extends JiraWebActionSupport {

    private static final long serialVersionUID = 8435232649032244003L;
    private static final Logger LOG = Logger.getLogger(JSUBulkCopyIssuesActionSupport.class);

    private final ApplicationProperties applicationProperties;
    private final ProjectManager projectManager;
    private final SearchRequestService searchRequestService;
    private final SearchService searchService;
    private final IssueService issueService;
    private final IssueLinkManager issueLinkManager;
    private final CrowdService crowdService;
    private final XsrfTokenGenerator xsrfTokenGenerator;
    private final IssueDeepCopier issueDeepCopier;
    private final FieldCollectionsUtils fieldCollectionsUtils;
    private final SearchResultsResolver searchResultsResolver;
    private final LicenseService licenseService;

    /**
     * Null until bound from the request. getTargetProjectId shows it as -1, and
     * hasTargetProjectAdminPermission treats null as no permission, so execute redirects away.
     */
    private Long targetProjectId = null;

    /**
     * Null until bound. doValidation rejects the request while it stays null, and
     * getSearchRequestId shows it as -1.
     */
    private Long searchRequestId = null;

    private boolean copyComments = false;
    private boolean copyAttachments = false;
    private boolean copySubTasksIfNotInFilter = false;

    /**
     * Passed unchanged into DeepCopySettings, so it stays null when the form sends no field id.
     */
    private String originalKeyCopyFieldId = null;

    private boolean sendBulkNotification = false;

    public JSUBulkCopyIssuesActionSupport(
            @ComponentImport ApplicationProperties applicationProperties,
            @ComponentImport ProjectManager projectManager,
            @ComponentImport SearchRequestService searchRequestService,
            @ComponentImport SearchService searchService,
            @ComponentImport IssueService issueService,
            @ComponentImport IssueLinkManager issueLinkManager,
            @ComponentImport CrowdService crowdService,
            @ComponentImport XsrfTokenGenerator xsrfTokenGenerator,
            IssueDeepCopier issueDeepCopier,
            FieldCollectionsUtils fieldCollectionsUtils,
            SearchResultsResolver searchResultsResolver,
            LicenseService licenseService) {

        this.applicationProperties = applicationProperties;
        this.projectManager = projectManager;
        this.searchRequestService = searchRequestService;
        this.searchService = searchService;
        this.issueService = issueService;
        this.issueLinkManager = issueLinkManager;
        this.crowdService = crowdService;
        this.xsrfTokenGenerator = xsrfTokenGenerator;
        this.issueDeepCopier = issueDeepCopier;
        this.fieldCollectionsUtils = fieldCollectionsUtils;
        this.searchResultsResolver = searchResultsResolver;
        this.licenseService = licenseService;
    }


    public LicenseStateResult getLicenseState() {
        return licenseService.getLicenseState();
    }

    public List<Field> getFields() {
        return DistinctFieldNames.renameFieldsWithSameName(fieldCollectionsUtils.getAllTextFields());
    }

    public Collection<SearchRequest> getFilters() {
        // The favourites are copied into a new ArrayList, so sorting leaves the service's
        // collection untouched.
        List<SearchRequest> filters = new ArrayList<>(searchRequestService
                .getFavouriteFilters(getLoggedInUser()));

        // Case-insensitive ordering by name, so "alpha" comes before "Beta", where a plain
        // compareTo would put "Beta" first.
        filters.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return filters;
    }

    public Long getSearchRequestId() {
        // -1 stands in for "not chosen", so the view always receives a number.
        if (searchRequestId == null) {
            return -1L;
        } else {
            return searchRequestId;
        }
    }

    public void setSearchRequestId(Long searchRequestId) {
        this.searchRequestId = searchRequestId;
    }

    public Long getTargetProjectId() {
        if (targetProjectId == null) {
            return -1L;
        } else {
            return targetProjectId;
        }
    }

    public void setTargetProjectId(Long targetProjectId) {
        this.targetProjectId = targetProjectId;
    }

    /**
     * Gives an empty string both when no id is bound and when no project has that id.
     * createRedirectUrl URL-encodes whatever this returns.
     */
    public String getTargetProjectName() {
        if (targetProjectId == null) {
            return "";
        } else {
            final Project project = projectManager.getProjectObj(targetProjectId);
            return project != null ? project.getName() : "";
        }
    }

    public boolean isCopyComments() {
        return copyComments;
    }

    public void setCopyComments(boolean copyComments) {
        this.copyComments = copyComments;
    }

    public boolean isCopyAttachments() {
        return copyAttachments;
    }

    public void setCopyAttachments(boolean copyAttachments) {
        this.copyAttachments = copyAttachments;
    }

    public boolean isCopySubTasksIfNotInFilter() {
        return copySubTasksIfNotInFilter;
    }

    public void setCopySubTasksIfNotInFilter(boolean copySubTasksIfNotInFilter) {
        this.copySubTasksIfNotInFilter = copySubTasksIfNotInFilter;
    }

    public String getOriginalKeyCopyFieldId() {
        return originalKeyCopyFieldId;
    }

    public void setOriginalKeyCopyFieldId(String originalKeyCopyFieldId) {
        this.originalKeyCopyFieldId = originalKeyCopyFieldId;
    }

    public long getJiraSearchViewsDefaultMax() {
        return Processor.getJiraSearchViewsDefaultMax(applicationProperties);
    }

    public boolean isSendBulkNotification() {
        return sendBulkNotification;
    }

    public void setSendBulkNotification(boolean sendBulkNotification) {
        this.sendBulkNotification = sendBulkNotification;
    }

    @Override
    @SupportedMethods({RequestMethod.GET})
    public String doDefault() throws Exception {
        // Clears the filter choice and turns every copy option on, so the form first appears with
        // all boxes ticked. targetProjectId and originalKeyCopyFieldId keep whatever the request
        // bound.
        setSearchRequestId(null);
        setCopyComments(true);
        setCopyAttachments(true);
        setCopySubTasksIfNotInFilter(true);
        setSendBulkNotification(true);
        return super.doDefault();
    }

    @Override
    protected void doValidation() {
        // Only the filter is checked here, because a null targetProjectId has already failed
        // hasTargetProjectAdminPermission in execute.
        if (searchRequestId == null) {
            addError("searchRequestId", "You must choose a filter");
        }
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST, RequestMethod.GET})
    @Override
    protected String doExecute() throws Exception {
        ApplicationUser user = getLoggedInUser();

        // Four values come from the form; the fourth argument is the constant true and has no form
        // field behind it.
        final DeepCopySettings settings = new DeepCopySettings(
                user,
                copyComments,
                copyAttachments,
                true,
                sendBulkNotification,
                originalKeyCopyFieldId);

        // A new Processor is built for every request, so each copy run has its own counters and
        // status, which the progress page reads.
        final Processor processor = new Processor(
                applicationProperties, searchRequestService, searchService,
                issueService, issueLinkManager, searchResultsResolver,
                issueDeepCopier, settings, copySubTasksIfNotInFilter
        );
        try {
            // put returns the id that the progress page later uses to look this processor up. If
            // it throws TooManyProcessorsException, no thread has been started yet and the error
            // view shows the exception message.
            final Integer procId = ProcessorManager.getInstance().put(processor);
            // The copy runs on its own thread, so the redirect to the progress page is sent while
            // the copy is still going on.
            new Thread(wrapWithJiraThreadLocalUtils(() -> processor.copy(searchRequestId, targetProjectId))).start();

            // Built after the thread starts, so the id in the URL always refers to a processor
            // that is already registered and running.
            String redirectUrl = createRedirectUrl(user, procId);
            return getRedirect(redirectUrl);
        } catch (TooManyProcessorsException e) {
            addErrorMessage(e.getMessage());
            return "error";
        }
    }

    /**
     * Assembles a relative URL for the progress action from both ids, procId, both display names
     * and an XSRF token. Names are URL-encoded as UTF-8, so a project named "My Project" is sent
     * as "My+Project".
     */
    private String createRedirectUrl(ApplicationUser user, int procId) throws UnsupportedEncodingException {
        final String encodedTargetProjectName = URLEncoder.encode(getTargetProjectName(), "UTF-8");
        final String encodedSearchRequestName = URLEncoder.encode(
                searchRequestService.getFilter(new JiraServiceContextImpl(user), searchRequestId).getName(), "UTF-8");
        // The progress action is marked @RequiresXsrfCheck, so a token for the current request is
        // generated and sent along, URL-encoded like the names.
        final String token = xsrfTokenGenerator.generateToken(getHttpRequest());
        StringBuilder sb = new StringBuilder();
        sb.append("BulkCopyIssuesProgress.jspa");
        sb.append("?targetProjectId=").append(targetProjectId);
        sb.append("&searchRequestId=").append(searchRequestId);
        sb.append("&procId=").append(procId);
        sb.append("&targetProjectName=").append(encodedTargetProjectName);
        sb.append("&searchRequestName=").append(encodedSearchRequestName);
        sb.append("&atl_token=").append(URLEncoder.encode(token, "UTF-8"));
        return sb.toString();
    }

    // sets up Jira's thread local state around the runnable and cleans it up afterwards
    private Runnable wrapWithJiraThreadLocalUtils(Runnable runnable) {
        return () -> {
            JiraThreadLocalUtils.preCall();
            try {
                runnable.run();
            } finally {
                // Called in finally, so the thread-local cleanup also runs when the copy throws.
                JiraThreadLocalUtils.postCall(LOG, null);
            }
        };
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    @Override
    public String execute() throws Exception {
        try {
            // Both checks must pass: group membership, tested through
            // UserHasBulkCopyGroupCondition with the crowd service, and project admin rights on
            // the target project. Only then does the inherited execute run validation and
            // doExecute.
            if (UserHasBulkCopyGroupCondition.hasUserBulkCopyGroup(crowdService, getLoggedInUser()) &&
                    hasTargetProjectAdminPermission()) {
                return super.execute();
            }
        } catch (Exception e) {
            log.error("Unexpected exception: " + e.getMessage(), e);
        }

        // A null logged-in user is written as "anonymous" instead of a display name.
        log.warn((getLoggedInUser() == null ? "anonymous" : getLoggedInUser().getDisplayName()) +
                " is not in group '" + "bulkcopy-users" + "' or does not have project admin permissions for "
                + targetProjectId + " but tried to perform bulk copy!");

        final HttpServletResponse response = ServletActionContext.getResponse();
        // Sends denied or failed requests to the context root. Returning null afterwards tells the
        // framework that the response has already been handled.
        response.sendRedirect(ServletActionContext.getRequest().getContextPath());
        return null;
    }

    private boolean hasTargetProjectAdminPermission() {

        // A missing id, or an id that matches no project, both count as no permission.
        if (targetProjectId != null) {
            ApplicationUser user = getLoggedInUser();
            Project project = projectManager.getProjectObj(targetProjectId);
            return project != null && getPermissionManager().hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
        } else {
            return false;
        }
    }

}
