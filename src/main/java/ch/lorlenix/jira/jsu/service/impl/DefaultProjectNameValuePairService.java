/*
 * Stores per-project name/value settings as ActiveObjects rows keyed by project id and merges them
 * with definitions written inside braces in the project description. save replaces a project's
 * whole set in one transaction, and get reads it back as a map. The getters build the combined map
 * on every call, so stored rows override description entries with the same name. Dotted names form
 * a hierarchy: lookups can fall back to parent keys or collect child keys.
 */
package ch.lorlenix.jira.jsu.service.impl;

import ch.lorlenix.jira.jsu.entity.ProjectNameValuePair;
import ch.lorlenix.jira.jsu.service.ProjectNameValuePairsService;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@ExportAsService(ProjectNameValuePairsService.class)
@Named ("projectNameValuePairsService")
public class DefaultProjectNameValuePairService implements ProjectNameValuePairsService {

    public static final String CONFIG_KEY = "PNVP";
    // Compared case-insensitively in getBooleanValue, alongside Boolean.parseBoolean.
    public static final String YES        = "yes";

    private final Logger       ERROR_LOG  = Logger.getLogger(DefaultProjectNameValuePairService.class);

    @ComponentImport
    private final ProjectManager projectManager;
    @ComponentImport
    private final ActiveObjects  ao;

    @Inject
    public DefaultProjectNameValuePairService(ProjectManager pProjectManager,
                                              ActiveObjects ao) {
        this.projectManager = pProjectManager;
        this.ao = ao;
    }

    @Override
    public Map<String, String> get(long projectId) throws IOException {
        ProjectNameValuePair[] pairs = loadProjectNameValueParis(projectId);

        Map<String, String> map = new HashMap<>();
        // If two rows share a name, the one iterated last overwrites the earlier value.
        for (ProjectNameValuePair p : pairs) {
            map.put(p.getName(), p.getValue());
        }

        return map;
    }

    private ProjectNameValuePair[] loadProjectNameValueParis(long projectId) {
        Query query = Query.select().where("PROJECT_ID = ?", projectId);
        return ao.find(ProjectNameValuePair.class, query);
    }

    @Override
    public void save(final long projectId, final Map<String, String> nameValuePairs) throws IOException {
        // Delete and recreate run inside one transaction, so a save replaces the whole set rather
        // than merging into it. An empty map clears every pair of the project.
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                ProjectNameValuePair[] pairs = loadProjectNameValueParis(projectId);
                ao.delete(pairs);

                for (String name : nameValuePairs.keySet()) {
                    // Null and empty names are skipped. Their values are not stored.
                    if (StringUtils.isNotEmpty(name)) {
                        ao.create(ProjectNameValuePair.class, new DBParam("PROJECT_ID", projectId), new DBParam("NAME", name),
                                new DBParam("VALUE", nameValuePairs.get(name)));
                    }
                }

                return null;
            }
        });

    }

    private Project getProject(Long projectId) {
        assert (null != projectManager);
        assert (null != projectId);
        Project project = projectManager.getProjectObj(projectId);
        assert (null != project);
        return project;
    }

    private Map<String, String> getCombinedNameValuePairs(long projectId) throws IOException {
        Map<String, String> projectVariables = get(projectId);
        // getProject asserts that the project exists; description entries are added only for names
        // that no stored row already defines.
        KeyValueDefinition keyValueDefinition = new KeyValueDefinition(getProject(projectId).getDescription());
        for (Map.Entry<String, String> entry : keyValueDefinition.getKeyValueMap().entrySet()) {
            if (!projectVariables.containsKey(entry.getKey())) {
                projectVariables.put(entry.getKey(), entry.getValue());
            }
        }
        return projectVariables;
    }

    @Override
    public String getValue(long projectId, String name) {
        try {
            Map<String, String> nameValuePairs = getCombinedNameValuePairs(projectId);
            return nameValuePairs != null ? nameValuePairs.get(name) : null;
        } catch (IOException ie) {
            ERROR_LOG.warn("unable to retrieve value for project id=" + projectId + ", name=" + name, ie);
            return null;
        }
    }

    @Override
    public String getPropertyBasedValue(long projectId, String key) {
        try {
            Map<String, String> nameValuePairs = getCombinedNameValuePairs(projectId);
            if (nameValuePairs == null) {
                return null;
            } else if (nameValuePairs.containsKey(key)) {
                return nameValuePairs.get(key);
            } else if (key.contains(".")) {
                String newKey = key;
                do {
                    int pos;
                    // The key is trimmed at its last dot until a defined key is found. For
                    // example, "a.b.c" tries "a.b", then "a", and returns null once no dot
                    // remains.
                    if ((pos = newKey.lastIndexOf(KeyValueDefinition.PROPERTY_SEPARATOR)) == -1) {
                        return null;
                    }
                    newKey = newKey.substring(0, pos);
                    if (nameValuePairs.containsKey(newKey)) {
                        return nameValuePairs.get(newKey);
                    }
                } while (true);
            } else
                return null;
        } catch (IOException ie) {
            ERROR_LOG.warn("unable to retrieve value for project id=" + projectId + ", name=" + key, ie);
            return null;
        }
    }

    @Override
    public List<String> getDirectAndChildValues(long projectId, String name) {
        List<String> list = new ArrayList<String>();
        try {
            Map<String, String> nameValuePairs = getCombinedNameValuePairs(projectId);
            if (nameValuePairs != null) {
                if (nameValuePairs.containsKey(name)) {
                    list.add(nameValuePairs.get(name));
                }
                // The separator is appended so that only true children match. For example, "x"
                // collects "x.y" and "x.y.z" but not "xy". Child values follow HashMap iteration
                // order, after the direct value.
                name += KeyValueDefinition.PROPERTY_SEPARATOR;
                for (String key : nameValuePairs.keySet()) {
                    if (key.startsWith(name)) {
                        list.add(nameValuePairs.get(key));
                    }
                }
            }
        } catch (IOException ie) {
            ERROR_LOG.warn("unable to retrieve values for project id=" + projectId + ", name=" + name, ie);
        }
        return list;
    }

    @Override
    public boolean getBooleanValue(long projectId, String name) {
        String value = getValue(projectId, name);
        return (value != null && (YES.equalsIgnoreCase(value) || Boolean.parseBoolean(value)));
    }

    // Parses only the first brace block of a description. For example, "text {a=1; b = 2} more"
    // yields a→1 and b→2, and a null description or one without braces yields an empty map.
    class KeyValueDefinition {
        public static final String DEFINITION_BEGIN      = "{";
        public static final String DEFINITION_END        = "}";
        public static final String KEY_VALUES_DELIMITER  = ";";
        public static final String KEY_VALUE_DELIMITER   = "=";
        public static final String PROPERTY_SEPARATOR    = ".";
        private String             input;
        private Map<String, String> kvp = new HashMap<String, String>();

        public KeyValueDefinition(String rawInput) {
            if (rawInput != null
                    && (rawInput.indexOf(DEFINITION_BEGIN) != -1)
                    && ((rawInput.indexOf(DEFINITION_END, rawInput.indexOf(DEFINITION_BEGIN))) != -1)) {
                // The end brace is searched from the start brace onward, so a "}" placed before
                // the first "{" does not count.
                this.input = rawInput.substring(rawInput.indexOf(DEFINITION_BEGIN) + DEFINITION_BEGIN.length(),
                        rawInput.indexOf(DEFINITION_END, rawInput.indexOf(DEFINITION_BEGIN)));
                this.input = this.input.replaceAll("\n", "").replaceAll("\r", "").trim();
                if (this.input != null && !"".equals(this.input)) {
                    for (String keyValue : this.input.split(KEY_VALUES_DELIMITER)) {
                        keyValue = keyValue.trim();
                        // Entries that split into anything other than exactly two parts are
                        // dropped. For example, "c=d=e" gives three parts and is ignored.
                        String[] kvs = keyValue.split(KEY_VALUE_DELIMITER);
                        if (kvs.length == 2) {
                            this.kvp.put(kvs[0].trim(), kvs[1].trim());
                        }
                    }
                }
            }
        }

        public Map<String, String> getKeyValueMap() {
            return kvp;
        }
    }
}
