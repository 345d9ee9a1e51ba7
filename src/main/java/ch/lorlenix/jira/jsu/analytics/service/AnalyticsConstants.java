/*
 * Holds the fixed strings used in analytics events: page actions, user actions, workflow component
 * types and the display names of the JSU workflow conditions, validators and post functions. It
 * also has a helper that joins a page action, a component type and a component name into an admin
 * page title.
 */
package ch.lorlenix.jira.jsu.analytics.service;

import org.apache.commons.lang.WordUtils;

public class AnalyticsConstants {

    /**
     * Page action words, passed to getAnalyticsAdminPageTitle, which re-cases them anyway.
     */
    public static final String PAGE_ACTION_VIEW = "View";
    public static final String PAGE_ACTION_EDIT = "Edit";

    /**
     * Lower-case user action values; "view" and "click" equal the literals AnalyticsRestService
     * writes itself.
     */
    public static final String USER_ACTION_VIEW = "view";
    public static final String USER_ACTION_CLICK = "click";
    public static final String USER_ACTION_UPDATE = "update";
    public static final String USER_ACTION_CREATE = "create";

    /**
     * These three strings are the only types that
     * AnalyticsEventInfo.Builder.setParameterWorkflowPluginInfo matches; any other type sets no
     * parameter.
     */
    public static final String PLUGIN_TYPE_CONDITION = "Condition";
    public static final String PLUGIN_TYPE_VALIDATOR = "Validator";
    public static final String PLUGIN_TYPE_POST_FUNCTION = "Post function";
    /**
     * Display names of the app's workflow components, used as component names in admin page titles
     * and in workflow parameters.
     */
    public static final String PLUGIN_CONDITION_JQL = "JQL Condition (JSU)";
    public static final String PLUGIN_CONDITION_STATUS_CHANGE = "Status Change Condition (JSU)";
    public static final String PLUGIN_CONDITION_USER_IN_GROUPS = "User Is In Any Groups (JSU)";
    public static final String PLUGIN_CONDITION_USER_IN_ROLES = "User Is In Any Roles (JSU)";
    public static final String PLUGIN_CONDITION_USER_IN_USERS = "User Is In Any Users (JSU)";
    public static final String PLUGIN_CONDITION_USER_IN_CUSTOM_FIELD = "User Is In Custom Field (JSU)";
    public static final String PLUGIN_CONDITION_VALUE_FIELD = "Value Field (JSU)";
    public static final String PLUGIN_VALIDATOR_DATE_COMPARE = "Date Compare (JSU)";
    public static final String PLUGIN_VALIDATOR_DATE_EXP_COMPARE = "Date Expression Compare (JSU)";
    public static final String PLUGIN_VALIDATOR_DATE_WINDOW = "Date Window (JSU)";
    public static final String PLUGIN_VALIDATOR_FIELDS_REQUIRED = "Fields Required (JSU)";
    public static final String PLUGIN_VALIDATOR_REG_EX = "Regular Expression Check (JSU)";
    public static final String PLUGIN_VALIDATOR_LINKED_STATUS = "Linked Status (JSU)";
    public static final String PLUGIN_PF_CLEAR_FIELD_VALUE = "Clear Field Value (JSU)";
    public static final String PLUGIN_PF_COPY_MOVE_ATTACHMENTS = "Copy / Move Attachments (JSU)";
    public static final String PLUGIN_PF_COPY_VALUE_FROM_OTHER_FIELD = "Copy Value From Other Field (JSU)";
    public static final String PLUGIN_PF_CREATE_A_LINKED_ISSUE = "Create A Linked Issue (JSU)";
    public static final String PLUGIN_PF_FOLLOW_UP_TRANSITION = "Follow Up Transition (JSU)";
    public static final String PLUGIN_PF_LINKED_TRANSITION = "Linked Transition (JSU)";
    public static final String PLUGIN_PF_UPDATE_ANY_ISSUE_FIELD = "Update Any Issue Field (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_DATE_COMPARE = "Precondition: Date Compare (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_DATE_EXPRESSION_COMPARE = "Precondition: Date Expression Compare (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_DATE_WINDOW = "Precondition: Date Window (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_FIELDS_REQUIRED = "Precondition: Fields Required (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_JQL = "Precondition: JQL (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_LINKED_STATUS = "Precondition: Linked Status (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_REGULAR_EXPRESSION_CHECK = "Precondition: Regular Expression Check (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_STATUS_CHANGE = "Precondition: Status Change (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_USER_IS_IN_ANY_GROUPS = "Precondition: User Is In Any Groups (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_USER_IS_IN_ANY_USERS = "Precondition: User Is In Any Users (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_USER_IS_IN_ANY_ROLES = "Precondition: User Is In Any Roles (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_USER_IS_IN_CUSTOM_FIELD = "Precondition: User Is In Custom Field (JSU)";
    public static final String PLUGIN_PF_PRECONDITION_VALUE_FIELD = "Precondition: Value Field (JSU)";

    /**
     * Name of a form parameter that carries a user action.
     */
    public static final String FORM_PARAM_USER_ACTION = "userAction";

    /**
     * Action and tool names used with migration events.
     */
    public static final String USER_ACTION_TRIGGER_MIGRATION = "trigger migration";
    public static final String USER_ACTION_MIGRATION_VENDOR_CHECK = "pre-migration vendor check";
    public static final String MIGRATION_TOOL_JCMA = "JCMA";

    /**
     * For example ("VIEW", "Condition", "JQL Condition (JSU)") gives "View Condition: JQL
     * Condition (JSU)".
     */
    public static String getAnalyticsAdminPageTitle(String pageAction, String pluginType, String pluginName) {
        // capitalizeFully lowercases every word and then upper-cases its first letter, so "eDIT"
        // becomes "Edit"; the type and name are used as given.
        return String.format("%s %s: %s", WordUtils.capitalizeFully(pageAction), pluginType, pluginName );
    }
}
