/*
 * A web action behind WebSudo for viewing and editing the name-value pairs stored for one project.
 * The framework passes the project id to setPid, which loads the pairs from the service into a
 * map. get, set and getNameValuePairs then read or change that map, so setPid must run before any
 * of them. doSave, the POST command, rebuilds the map from numbered request parameters, saves it
 * and redirects to the project view; on failure it records an error Message for the page.
 * doExecute and doValidation throw on any other POST command.
 */
package ch.lorlenix.jira.jsu.action.projectnamevaluepairs;

import ch.lorlenix.jira.jsu.service.LicenseService;
import ch.lorlenix.jira.jsu.service.LicenseStateResult;
import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;

import webwork.action.ServletActionContext;

@Scanned
@WebSudoRequired
public class JSUProjectNameValuePairsActionSupport extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    /**
     * A pair numbered n arrives as the request parameters pnvp_key-n and pnvp_value-n.
     */
    private static final String PNVP_PREFIX = "pnvp_";
    private static final String PNVP_KEY_PREFIX = PNVP_PREFIX + "key-";
    private static final String PNVP_VALUE_PREFIX = PNVP_PREFIX + "value-";

    /**
     * A page message made of a level, a message key and format parameters. A null varargs array is
     * replaced by an empty one, so getParams never returns null.
     */
    public static class Message {
        private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

        private final MsgLevel level;
        private final String msgKey;
        private final Object[] params;

        public Message(@Nonnull final MsgLevel level, @Nonnull final String msgKey, @Nullable final Object... params) {
            this.level = level;
            this.msgKey = msgKey;
            this.params = ObjectUtils.defaultIfNull(params, EMPTY_OBJECT_ARRAY);
        }

        public MsgLevel getLevel() {
            return level;
        }

        public String getMsgKey() {
            return msgKey;
        }

        public Object[] getParams() {
            return params;
        }
    }

    public static enum MsgLevel {
        info, warn, error, success, general;
    }

    /**
     * Holds the messages collected while handling one request. It is transient, so serialization
     * skips it.
     */
    private final transient List<Message> messageList = new ArrayList<Message>();

    private final ProjectNameValuePairsService nvpService;
    private final LicenseService licenseService;

    /**
     * projectId and nameValuePairs are filled by setPid. project is looked up lazily from
     * projectId by getProject and then cached.
     */
    private Long projectId;
    private Project project;
    private Map<String, String> nameValuePairs;

    @Inject
    public JSUProjectNameValuePairsActionSupport(final ProjectNameValuePairsService nvpService,
            final LicenseService licenseService) {
        this.nvpService = nvpService;
        this.licenseService = licenseService;
    }

    public LicenseStateResult getLicenseState() {
        return licenseService.getLicenseState();
    }

    /**
     * The id is stored before it is checked, so after the exception for null or -1, getPid still
     * returns the rejected id.
     */
    public void setPid(final Long projectId) {
        this.projectId = projectId;

        if (null == projectId || -1 == projectId) {
            throw new IllegalArgumentException("Invalid projectId: " + projectId);
        }

        try {
            nameValuePairs = nvpService.get(projectId);
        } catch (final IOException e) {
            throw new IllegalStateException("Could not get name-value-pairs for project: id=" + projectId + " - cause: "
                    + e.getMessage(), e);
        }

        // If the service returns null, an empty insertion-ordered map is used, so later accessors
        // never see null.
        if (null == nameValuePairs) {
            nameValuePairs = new LinkedHashMap<String, String>();
        }
    }

    public Long getPid() {
        return projectId;
    }

    /**
     * Returns null when no valid id has been set. Otherwise it looks up the project once and
     * reuses it on later calls.
     */
    public Project getProject() {
        if (null == project) {
            if (null == projectId || -1 == projectId) {
                return null;
            }
            project = (getProjectManager()).getProjectObj(projectId);
        }
        assert null != project;
        return project;
    }

    private List<Message> getMessageList() {
        return messageList;
    }

    private Map<String, String> getNameValuePairsMap() {
        // The assertion enforces the rule that setPid runs before any read or write of the pairs.
        assert null != nameValuePairs;
        return nameValuePairs;
    }

    public Set<Map.Entry<String, String>> getNameValuePairs() {
        return getNameValuePairsMap().entrySet();
    }

    public String get(final String pName) {
        assert null != pName;
        assert (0 < pName.length());

        return this.getNameValuePairsMap().get(pName);
    }

    public void set(final String pName, final String pValue) {
        assert null != pName;
        assert (0 < pName.length());

        // A null or empty value removes the key instead of storing it, so clearing a value deletes
        // the whole pair.
        if (null != pValue && 0 < pValue.length()) {
            getNameValuePairsMap().put(pName, pValue);
        } else {
            getNameValuePairsMap().remove(pName);
        }
    }

    @SupportedMethods({ RequestMethod.POST })
    protected String doExecute() throws Exception {
        // Any POST command without its own handler ends here, in an exception that names the
        // command.
        throw new IllegalStateException(
                "Invalid call to doExecute(). Probably mismatched/unsupported command: command="
                        + ((command == null) ? ("<null>") : command));
    }

    @Override
    @SupportedMethods({ RequestMethod.GET })
    public String doDefault() throws Exception {
        return super.doDefault();
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.POST })
    public String doSave() {
        try {
            // Drops messages from earlier attempts, so only an error from this save can appear.
            cleanMsgsAndCmdState();
            saveNameValuePairs();
            return this.getRedirect("/secure/project/ViewProject.jspa?pid=" + this.getPid());
        } catch (final Throwable t) {
            log.error("Unexpected exception: " + t.getMessage(), t);
            getMessageList().add(
                    new Message(MsgLevel.error, "project.config.nameValuePair.unexpected.exception.save", t));
            return INPUT;
        }
    }

    @SupportedMethods({ RequestMethod.POST })
    protected void doValidation() {
        throw new IllegalStateException(
                "Invalid call to doValidation(). Probably mismatched/unsupported command: command="
                        + ((command == null) ? ("<null>") : command));
    }

    private void saveNameValuePairs() {

        final HttpServletRequest req = ServletActionContext.getRequest();
        assert null != req;
        final Map<String, String[]> reqParams = req.getParameterMap();
        final Map<String, String> keyValuePairs = new LinkedHashMap<String, String>();

        if (null != reqParams) {
            // Pairs are numbered from 1; the first missing key index ends the list.
            for (int i = 1; reqParams.containsKey(PNVP_KEY_PREFIX + i); i++) {
                final String key = getSingleParameterValue(reqParams.get(PNVP_KEY_PREFIX + i));
                // A blank key or blank value skips only that index. For example, with keys 1 to 3
                // and key 2 empty, pairs 1 and 3 are kept.
                if (key == null || key.length() == 0) {
                    continue;
                }
                final String value = getSingleParameterValue(reqParams.get(PNVP_VALUE_PREFIX + i));
                if (value == null || value.length() == 0) {
                    continue;
                }
                // A repeated key overwrites the earlier value but keeps the position where it
                // first appeared in the LinkedHashMap.
                keyValuePairs.put(key, value);
            }
            // The stored map is replaced only after the whole request has been read. With no
            // parameter map, the existing pairs are saved unchanged.
            getNameValuePairsMap().clear();
            getNameValuePairsMap().putAll(keyValuePairs);
        }

        try {
            nvpService.save(getPid(), getNameValuePairsMap());
        } catch (final IOException e) {
            throw new IllegalStateException("Could not save name-value-pairs for project: id=" + projectId + " - cause: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Only the first value of a repeated parameter is used; a missing or empty array gives null.
     */
    private String getSingleParameterValue(final String[] values) {
        return (values != null && values.length > 0) ? values[0] : null;
    }

    public List<Message> getMessages() {
        // Gives the page a read-only view of the message list.
        return Collections.unmodifiableList(getMessageList());
    }

    private void cleanMsgsAndCmdState() {
        getMessageList().clear();
        command = null;
    }
}
