/*
 * Gathers, as public static final String values only, the fully qualified workflow class names
 * (CLASS_) and module keys (KEY_) for conditions, validators, post functions, preconditions and
 * custom fields. There is no logic: every value takes effect only where other code compares or
 * looks it up, so an edited value stops matching whatever used the old text. The KEY_ values use
 * several spelling styles (camelCase, all lowercase, hyphenated words), so each must be copied
 * character for character rather than derived from its constant name or from a class name.
 */
package ch.lorlenix.jira.jsu.integration;

/**
 * Collection of workflow class names and module keys used when migrating configurations.
 */
public class MigrationConstant {

    /* CONSTANTS ************************************************************************************ */

    /*
     * ### CLASS_-constants: they refer to the "workflow-classnames".
     */

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Conditions:
     */
    public static final String CLASS_USER_IS_IN_ANY_GROUPS_CONDITION =
            "com.googlecode.valbezo.workflow.condition.UserIsInAnyGroupsCondition";

    /**
     * The precondition with the same stem, CLASS_USER_IS_IN_ANY_ROLES_PRECONDITION, lives in a
     * lowercase subpackage of workflow.function and its class name ends in PreconditionFunction.
     */
    public static final String CLASS_USER_IS_IN_ANY_ROLES_CONDITION =
            "com.googlecode.valbezo.workflow.condition.UserIsInAnyRolesCondition";

    public static final String CLASS_USER_IS_IN_CUSTOM_FIELD_CONDITION =
            "com.googlecode.valbezo.workflow.condition.UserIsInCustomFieldCondition";

    public static final String CLASS_VALUE_FIELD_CONDITION =
            "com.googlecode.valbezo.workflow.condition.ValueFieldCondition";

    public static final String CLASS_JQL_CONDITION =
            "com.googlecode.valbezo.workflow.condition.JqlCondition";

    /**
     * Unlike the conditions above, this class and the status-change condition are in the
     * ch.lorlenix.jira.jsu package, not com.googlecode.valbezo.
     */
    public static final String CLASS_USER_IS_IN_ANY_USERS_CONDITION = "ch.lorlenix.jira.jsu.workflow.condition.userisinanyusers.UserIsInAnyUsersCondition";

    /**
     * Its subpackage name statuschange is shared with CLASS_STATUS_CHANGE_PRECONDITION; one sits
     * under workflow.condition, the other under workflow.function.
     */
    public static final String CLASS_STATUS_CHANGE_CONDITION = "ch.lorlenix.jira.jsu.workflow.condition.statuschange.StatusChangeCondition";


    /**
     * This is the only condition key here, and its wording (userisinanyusers, all lowercase)
     * differs from the precondition key user-in-any-users-precondition-function, so neither key
     * can be built from the other.
     */
    public static final String KEY_USER_IS_IN_ANY_USERS_CONDITION = "userisinanyusers-condition";

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Validators:
     */
    public static final String CLASS_DATE_COMPARE_VALIDATOR =
            "com.googlecode.valbezo.workflow.validator.DateCompareValidator";

    public static final String CLASS_DATE_EXPRESSION_COMPARE_VALIDATOR =
            "com.googlecode.valbezo.workflow.validator.DateExpressionCompareValidator";

    /**
     * The class says WindowsDate, while the precondition key constant for the same stem is named
     * KEY_DATE_WINDOW_PRECONDITION; search by value, not by constant name.
     */
    public static final String CLASS_WINDOWS_DATE_VALIDATOR =
            "com.googlecode.valbezo.workflow.validator.WindowsDateValidator";

    public static final String CLASS_FIELDS_REQUIRED_VALIDATOR =
            "com.googlecode.valbezo.workflow.validator.FieldsRequiredValidator";

    /**
     * This is the one validator class outside the com.googlecode.valbezo package.
     */
    public static final String CLASS_LINKED_STATUS_VALIDATOR = "ch.lorlenix.jira.jsu.workflow.validator.linkedstatus.LinkedStatusValidator";

    public static final String CLASS_REGEXP_FIELD_VALIDATOR =
            "com.googlecode.valbezo.workflow.validator.RegexpFieldValidator";

    /**
     * Each validator key is the class's simple name with a lowercase first letter and the
     * Validator suffix replaced by -validator; for example, DateCompareValidator becomes
     * dateCompare-validator. All six validator classes follow this.
     */
    public static final String KEY_DATE_COMPARE_VALIDATOR = "dateCompare-validator";

    public static final String KEY_DATE_EXPRESSION_COMPARE_VALIDATOR = "dateExpressionCompare-validator";

    public static final String KEY_WINDOWS_DATE_VALIDATOR = "windowsDate-validator";

    public static final String KEY_FIELDS_REQUIRED_VALIDATOR = "fieldsRequired-validator";

    /**
     * Follows the same key pattern as the valbezo validators even though its class is in another
     * package.
     */
    public static final String KEY_LINKED_STATUS_VALIDATOR = "linkedStatus-validator";

    public static final String KEY_REGEXP_FIELD_VALIDATOR = "regexpField-validator";

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Functions:
     */
    public static final String CLASS_COPY_VALUE_FROM_OTHER_FIELD_POST_FUNCTION =
            "com.googlecode.valbezo.workflow.function.CopyValueFromOtherFieldPostFunction";

    /**
     * Its key, clearFieldValue-function, keeps camelCase, while followuptransition-function and
     * the other lowercase function keys do not, so no single rule derives function keys from class
     * names.
     */
    public static final String CLASS_CLEAR_FIELD_VALUE_POST_FUNCTION =
            "com.googlecode.valbezo.workflow.function.ClearFieldValuePostFunction";

    /**
     * No function key is spelled after UpdateIssueCustomField; there are eight function KEY_
     * constants against seven function CLASS_ constants, so the two sets do not pair one to one by
     * name.
     */
    public static final String CLASS_UPDATE_ISSUE_CUSTOM_FIELD_POST_FUNCTION =
            "com.googlecode.valbezo.workflow.function.UpdateIssueCustomFieldPostFunction";

    public static final String CLASS_COPY_MOVE_ATTACHMENTS_POST_FUNCTION = "ch.lorlenix.jira.jsu.workflow.function.copymoveattachments.CopyMoveAttachmentsPostFunction";

    /**
     * Suffixes vary among these class names (PostFunction, Function), so class names must be
     * matched in full rather than by suffix.
     */
    public static final String CLASS_FOLLOW_UP_TRANSITION_FUNCTION = "ch.lorlenix.jira.jsu.workflow.function.followuptransition.FollowUpTransitionFunction";

    public static final String CLASS_CREATE_LINKED_ISSUE_FUNCTION = "ch.lorlenix.jira.jsu.workflow.function.createlinkedissue.CreateLinkedIssueFunction";

    public static final String CLASS_LINKED_TRANSITION_FUNCTION = "ch.lorlenix.jira.jsu.workflow.function.linkedtransition.LinkedTransitionFunction";

    public static final String KEY_FOLLOWUP_TRANSITION_POST_FUNCTION = "followuptransition-function";
    public static final String KEY_COPY_VALUE_FROM_OTHER_FIELD_POST_FUNCTION = "copyValueFromOtherField-function";
    public static final String KEY_LINKED_TRANSITION_POST_FUNCTION = "linkedtransition-function";

    public static final String KEY_UPDATE_ANY_ISSUE_FIELD_POST_FUNCTION = "updateanyissuefield-function";
    public static final String KEY_CREATE_LINKED_ISSUE_POST_FUNCTION = "createlinkedissue-function";
    public static final String KEY_COPY_MOVE_ATTACHMENTS_POST_FUNCTION = "copymoveattachments-function";
    public static final String KEY_CLEAR_FIELD_VALUE_POST_FUNCTION = "clearFieldValue-function";
    /**
     * calculatedField-function has no CLASS_ constant with a matching name in this class.
     */
    public static final String KEY_CALCULATED_FIELD_POST_FUNCTION = "calculatedField-function";

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Preconditions:
     */
    public static final String CLASS_USER_IS_IN_ANY_USERS_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.userisinanyusers.UserIsInAnyUsersPreconditionFunction";

    /**
     * All precondition classes sit under ch.lorlenix.jira.jsu.workflow.function, one subpackage per
     * kind, even where the matching condition or validator is a com.googlecode.valbezo class.
     */
    public static final String CLASS_USER_IS_IN_ANY_GROUPS_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.userisinanygroups.UserIsInAnyGroupsPreconditionFunction";

    public static final String CLASS_USER_IS_IN_ANY_ROLES_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.userisinanyroles.UserIsInAnyRolesPreconditionFunction";

    public static final String CLASS_USER_IS_IN_CUSTOM_FIELD_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.userisincustomfield.UserIsInCustomFieldPreconditionFunction";

    public static final String CLASS_VALUE_FIELD_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.valuefield.ValueFieldPreconditionFunction";

    public static final String CLASS_JQL_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.jql.JqlPreconditionFunction";

    public static final String CLASS_STATUS_CHANGE_PRECONDITION = "ch.lorlenix.jira.jsu.workflow.function.statuschange.StatusChangePreconditionFunction";

    public static final String CLASS_DATE_COMPARE_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.datecompare.DateComparePreconditionFunction";

    public static final String CLASS_DATE_EXPRESSION_COMPARE_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.dateexpressioncompare.DateExpressionComparePreconditionFunction";

    public static final String CLASS_WINDOWS_DATE_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.windowsdate.WindowsDatePreconditionFunction";

    public static final String CLASS_FIELDS_REQUIRED_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.fieldsrequired.FieldsRequiredPreconditionFunction";

    public static final String CLASS_REGEXP_FIELD_PRECONDITION =
            "ch.lorlenix.jira.jsu.workflow.function.regexpfield.RegexpFieldPreconditionFunction";

    public static final String CLASS_LINKED_STATUS_PRECONDITION = "ch.lorlenix.jira.jsu.workflow.function.linkedstatus.LinkedStatusPreconditionFunction";

    /**
     * Most precondition keys reuse the validator or class stem with -precondition-function
     * appended, as in dateCompare-validator and dateCompare-precondition-function; jql here is
     * lowercase although the class is JqlPreconditionFunction.
     */
    public static final String KEY_JQL_PRECONDITION = "jql-precondition-function";

    public static final String KEY_VALUE_FIELD_PRECONDITION = "valueField-precondition-function";
    public static final String KEY_USER_IS_IN_ANY_GROUPS_PRECONDITION = "userIsInAnyGroups-precondition-function";
    public static final String KEY_USER_IS_IN_ANY_ROLES_PRECONDITION = "userIsInAnyRoles-precondition-function";
    /**
     * Unlike its neighbours, this key is hyphenated lowercase and reads user-in-any-users, not
     * userIsInAnyUsers.
     */
    public static final String KEY_USER_IS_IN_ANY_USERS_PRECONDITION = "user-in-any-users-precondition-function";
    public static final String KEY_DATE_COMPARE_PRECONDITION = "dateCompare-precondition-function";
    public static final String KEY_FIELDS_REQUIRED_PRECONDITION = "fieldsRequired-precondition-function";

    public static final String KEY_DATE_EXPRESSION_COMPARE_PRECONDITION = "dateExpressionCompare-precondition-function";

    /**
     * The constant name says USER_IS_IN_FIELD, but the value uses the stem userIsInCustomField,
     * the same stem as CLASS_USER_IS_IN_CUSTOM_FIELD_PRECONDITION.
     */
    public static final String KEY_USER_IS_IN_FIELD_PRECONDITION = "userIsInCustomField-precondition-function";

    /**
     * Named REGULAR_EXPRESSION_CHECK, yet its value carries the regexpField stem shared with
     * KEY_REGEXP_FIELD_VALIDATOR and CLASS_REGEXP_FIELD_PRECONDITION.
     */
    public static final String KEY_REGULAR_EXPRESSION_CHECK_PRECONDITION = "regexpField-precondition-function";

    /**
     * Named DATE_WINDOW, yet the value uses windowsDate, matching KEY_WINDOWS_DATE_VALIDATOR.
     */
    public static final String KEY_DATE_WINDOW_PRECONDITION = "windowsDate-precondition-function";

    public static final String KEY_LINKED_STATUS_PRECONDITION = "linkedStatus-precondition-function";

    /**
     * Hyphenated like the users precondition key; each of the thirteen precondition classes above
     * has exactly one KEY_ constant in this block.
     */
    public static final String KEY_STATUS_CHANGE_PRECONDITION = "status-change-precondition-function";

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Custom Fields:
     * The CLASS_ constants are class names; never confuse them with the KEY_ constants (module keys) below.
     */
    public static final String CLASS_LOCATION_TEXT_CUSTOM_FIELD =
            "com.googlecode.valbezo.customfields.LocationTextCFType";

    public static final String CLASS_LOCATION_SELECT_CUSTOM_FIELD =
            "com.googlecode.valbezo.customfields.LocationSelectCFType";

    /**
     * The simple name is DirectionsCFType, not DirectionText, and the matching key below is
     * directionsfield.
     */
    public static final String CLASS_DIRECTION_TEXT_CUSTOM_FIELD =
            "com.googlecode.valbezo.customfields.DirectionsCFType";

    public static final String CLASS_TIME_IN_SOURCE_STATUS_CUSTOM_FIELD =
            "com.googlecode.valbezo.customfields.TimeInSourceStatusCFType";

    /**
     * Custom field keys are all lowercase with no type suffix, unlike the workflow keys that end
     * in -validator or -function.
     */
    public static final String KEY_LOCATION_TEXT_CUSTOM_FIELD = "locationtextfield";

    public static final String KEY_LOCATION_SELECT_CUSTOM_FIELD = "locationselect";

    public static final String KEY_DIRECTION_TEXT_CUSTOM_FIELD = "directionsfield";

    /**
     * timeinsourcestatus is the class stem TimeInSourceStatus lowercased, without the CFType
     * suffix or a field word.
     */
    public static final String KEY_TIME_IN_SOURCE_STATUS_CUSTOM_FIELD = "timeinsourcestatus";

}
