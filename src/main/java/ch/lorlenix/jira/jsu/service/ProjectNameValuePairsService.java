package ch.lorlenix.jira.jsu.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Service to store and retrieve some different (key value pair) values for a given project.
 * The project id must point to an existing project.
 */
public interface ProjectNameValuePairsService {
    /**
     * Joins the levels of hierarchical names. Per getDirectAndChildValues, "a.b" is a direct child
     * of "a", while "a.b.c" is not.
     */
    public static final String PROPERTY_SEPARATOR = ".";

    /**
     * Get all values from a project.
     *
     * @param projectId
     * @return Map of all values, possibly empty.
     * @throws IOException
     */
    Map<String, String> get(long projectId) throws IOException;

    /**
     * Get project settings value.
     *
     * @param projectId
     * @param name
     * @return null, if value not found
     */
    String getValue(long projectId, String name);

    /**
     * Get value for property where given name acts as prefix for name
     * @param projectId
     * @param name
     */
    public String getPropertyBasedValue(final long projectId, final String name);

    /**
     * Get list of direct child values. Direct means level 1, e.g. a.b when a is asked.
     * @param projectId
     * @param name
     */
    public List<String> getDirectAndChildValues(final long projectId, final String name);

    /**
     * Get boolean value.
     * @param projectId
     * @param name
     */
    public boolean getBooleanValue(final long projectId, final String name);

    /**
     * Save values on a project.
     *
     * @param projectId
     * @param values
     * @throws IOException
     */
    void save(long projectId, Map<String, String> values) throws IOException;
}
