package ch.lorlenix.jira.jsu.entity;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * ProjectNVP = ProjectNameValuePair Table: <br/>
 * <table>
 * <tr>
 * <td>PROJECT_ID:</td>
 * <td>27</td>
 * </tr>
 * <tr>
 * <td>NAME:</td>
 * <td>number</td>
 * </tr>
 * <tr>
 * <td>VALUE:</td>
 * <td>4711</td>
 * </tr>
 * </table>
 * The table contains name-value-pairs; each belongs to a specific project
 */
@Table("ProjectNVP")
public interface ProjectNameValuePair extends Entity {

    /**
     * These are the column names for queries, and they follow the getters below (getProjectId maps
     * to PROJECT_ID). VALUE holds text, so a number such as 4711 is stored as a string.
     */
    public static final String FIELD_PROJECT_ID = "PROJECT_ID";
    public static final String FIELD_NAME = "NAME";
    public static final String FIELD_VALUE = "VALUE";

    @NotNull
    public long getProjectId();

    public void setProjectId(long projectId);

    @NotNull
    public String getName();

    public void setName(String name);

    @NotNull
    public String getValue();

    public void setValue(String value);
}
