/*
 * Turns a field reference into the field id Jira uses; the reference can be a system field id, its
 * display name or a JQL alias. The Epic Link field is recognised first, by either of two names in
 * any case. Next, a fixed alias table covers system fields with exact case. Last, custom fields
 * are looked up by name through the custom field manager. A name that matches nothing is accepted
 * only when it already has the custom field id prefix; otherwise an IllegalArgumentException
 * reports the problem.
 */
package ch.lorlenix.jira.jsu.util.jql;

import ch.lorlenix.jira.jsu.util.scope.epic.EpicHelper;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JqlFieldAlias {
    private static final Logger log = LoggerFactory.getLogger(JqlFieldAlias.class);

    private final EpicHelper epicHelper;

    @ComponentImport
    private final CustomFieldManager customFieldManager;


    @Autowired
    public JqlFieldAlias(EpicHelper epicHelper,
                         CustomFieldManager customFieldManager) {
        this.epicHelper = epicHelper;
        this.customFieldManager = customFieldManager;
    }

    /**
     * Maps each accepted spelling to its canonical id, and several keys can give the same id: "Fix
     * Version/s", "fixVersion" and "fixVersions" all give "fixVersions". Keys are compared
     * case-sensitively, so "ASSIGNEE" is not found here. The map is static and shared by every
     * instance.
     */
    private static Map<String, String> issueFieldsMap = new HashMap<String, String>() {{
        /* System fields */
        put("fixVersions", "fixVersions");
        put("Fix Version/s", "fixVersions");
        put("fixVersion", "fixVersions");
        put("project", "project");
        put("Project", "project");
        put("versions", "versions");
        put("Affects Version/s", "versions");
        put("affectedVersion", "versions");
        put("assignee", "assignee");
        put("Assignee", "assignee");
        put("reporter", "reporter");
        put("Reporter", "reporter");
        put("components", "components");
        put("Component/s", "components");
        put("component", "components");
        put("description", "description");
        put("Description", "description");
        put("duedate", "duedate");
        put("Due Date", "duedate");
        put("environment", "environment");
        put("Environment", "environment");
        put("issuetype", "issuetype");
        put("Issue Type", "issuetype");
        put("type", "issuetype");
        put("priority", "priority");
        put("Priority", "priority");
        put("summary", "summary");
        put("Summary", "summary");
        put("created", "created");
        put("Created", "created");
        put("createdDate", "created");
        put("updated", "updated");
        put("Updated", "updated");
        put("updatedDate", "updated");
        put("status", "status");
        put("Status", "status");
        put("resolution", "resolution");
        put("Resolution", "resolution");
        put("labels", "labels");
        put("Labels", "labels");
        put("timeoriginalestimate", "timeoriginalestimate");
        put("Original Estimate", "timeoriginalestimate");
        put("originalEstimate", "timeoriginalestimate");
        put("timespent", "timespent");
        put("Time Spent", "timespent");
        put("votes", "votes");
        put("Votes", "votes");
        put("voter", "voter");
        put("Voters", "voter");

        // These three spellings resolve to the id "watches", which matches none of its keys.
        put("watchers", "watches");
        put("watcher", "watches");
        put("Watchers", "watches");
        put("issuekey", "issuekey");
        put("Issue Key", "issuekey");
        put("key", "issuekey");
        put("number", "number");
        put("Issue Number", "number");
        put("issuenumber", "number");
        put("creator", "creator");
        put("Creator", "creator");

        put("security", "security");
        put("Security Level", "security");
        put("level", "security");

        put("timeestimate", "timeestimate");
        put("Remaining Estimate", "timeestimate");
        put("remainingEstimate", "timeestimate");
        put("workratio", "workratio");
        put("Work Ratio", "workratio");
        put("resolutiondate", "resolutiondate");
        put("Resolved", "resolutiondate");
        put("resolved", "resolutiondate");
        put("Parent", "parent");
        put("parent", "parent");
    }
    };

    /**
     * Order matters. The epic check runs before the table, and the table before custom fields, so
     * a custom field named like a table key, such as "Summary", never resolves to the custom
     * field. Examples: "Due Date" gives "duedate"; "Foo" with no custom field of that name throws;
     * "customfield_10001" with no custom field named so is returned as given.
     */
    public String getFieldId(String fieldIdOrNameOrJqlId) throws IllegalArgumentException {
        /* Special Handling for Epic Link Field */
        if (fieldIdOrNameOrJqlId.equalsIgnoreCase("epic") || fieldIdOrNameOrJqlId.equalsIgnoreCase("Epic Link")) {
            // Compared case-insensitively, so "EPIC" and "epic link" also resolve here.
            return epicHelper.getEpicLinkField().getId();
        }

        /* Look for System Fields */
        if (issueFieldsMap.containsKey(fieldIdOrNameOrJqlId)) {

            return issueFieldsMap.get(fieldIdOrNameOrJqlId);
        }

        /* Look for Custom Fields */
        Collection<CustomField> fields = this.customFieldManager.getCustomFieldObjectsByName(fieldIdOrNameOrJqlId);

        // Two custom fields sharing one name make the reference ambiguous, so it is rejected
        // rather than picking one.
        if (fields.size() > 1) {
            log.debug("Multiple fields with the same name " + fieldIdOrNameOrJqlId + " found.");
            throw new IllegalArgumentException("Multiple fields with the same name " + fieldIdOrNameOrJqlId + " found.");

        } else if (fields.size() > 0) {
            return fields.iterator().next().getId();

        } else {
            if (fieldIdOrNameOrJqlId.startsWith("customfield_")) {
                /* Custom field ids are passed through unchecked */
                return fieldIdOrNameOrJqlId;

            } else {
                throw new IllegalArgumentException("Field name " + fieldIdOrNameOrJqlId + " not found or not supported.");
            }
        }
    }


    /**
     * True only for exact-case keys of the alias table; the Epic Link names and custom field names
     * return false.
     */
    public boolean isSystemField(String fieldIdOrNameOrJqlId) {
        /* Look for System Fields */
        return issueFieldsMap.containsKey(fieldIdOrNameOrJqlId);
    }
}
