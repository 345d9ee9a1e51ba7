package ch.lorlenix.jira.jsu.workflow.util;

import ch.lorlenix.jira.jsu.config.SortedConfigLists;
import ch.lorlenix.jira.jsu.service.LinkEnd;
import ch.lorlenix.jira.jsu.util.scope.Scope;
import ch.lorlenix.jira.jsu.util.scope.ScopeTarget;
import ch.lorlenix.jira.jsu.util.scope.ScopeType;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Methods to convert JIRA workflow parameters to JSU specific datatypes.
 */
@SuppressWarnings("ALL")
public class WorkflowParamsUtil {
    /**
     * Parameter names have the form "prefix-suffix"; only the suffix after the last separator
     * selects the target type. With no separator, the whole name is the suffix.
     */
    public static final String PREFIX_SEPARATOR = "-";
    /**
     * Separates the single values of a parameter holding multiple values
     */
    public static final String MULTIPLE_VALUES_SPLITTER = "@@";
    // generic parameter names end mit this token
    public static final String TEXT = "textValue";
    // generic parameter names end mit this token
    public static final String INTEGER = "integerValue";
    // generic parameter names end mit this token
    public static final String BOOLEAN = "booleanValue";
    public static final String LINK_END = "linkEnd";
    public static final String FIELD = "field";
    public static final String STATUS = "status";
    public static final String APPLICATION_USER = "user";
    public static final String SCOPE_TYPE = "scopeType";
    public static final String SCOPE_TARGET = "scopeTarget";
    public static final String JQL = "jql";
    public static final String UUID = "uuid";
    private static final Logger LOG = Logger.getLogger(WorkflowParamsUtil.class);
    /**
     * workflow id to desired type used when converting from the unsage map form JIRA to typesafe generics.
     */
    private static final Map<String, Class<?>> PARAM_TO_TYPE_MAP = ArrayUtils.toMap(
            new Object[][]{
                    {TEXT, String.class},
                    {INTEGER, Integer.class},
                    {BOOLEAN, Boolean.class},
                    {LINK_END, LinkEnd.class},
                    {FIELD, Field.class},
                    {STATUS, Status.class},
                    {APPLICATION_USER, ApplicationUser.class},
                    {SCOPE_TYPE, ScopeType.class},
                    {SCOPE_TARGET, ScopeTarget.class},
                    {JQL, String.class},
                    {UUID, String.class}
            }
    );


    /**
     * This is the generic converter method which guarantees the same conversions everywhere.
     *
     * @param fieldManager    needed to convert field ids to field and check for valid field config
     * @param userManager     needed to convert usernames to users
     * @param constantsManager needed to convert status ids to status instances
     * @param args             workflow params
     * @param paramName        ID of the datatype i.e. to which JSU type shall we convert ({@link #LINK_END}
     * @return the converted value
     */
    public static Object extractAndConvert(FieldManager fieldManager,
                                           UserManager userManager,
                                           ConstantsManager constantsManager,
                                           Map<String, ?> args,
                                           String paramName) {
        // Allows at most one separator, because the prefix is cut off at the last one only.
        // String.split takes a regex, and "-" splits literally here.
        assert (paramName.split(PREFIX_SEPARATOR).length < 3) : "paramName contains multiple time PREFIX_SEPARATOR (-)";
        assert (args.get(paramName) == null || !args.get(paramName).toString()
                .contains(MULTIPLE_VALUES_SPLITTER)) : "MULTIPLE_VALUES_SPLITTER (@@) in value, but expected a single value.";

        // For "source-scopeTarget" the separator is at 6, so the suffix starts at 7
        // ("scopeTarget"). With no separator, -1 + 1 gives 0 and the whole name is used.
        int prefixPos = paramName.lastIndexOf(PREFIX_SEPARATOR);
        prefixPos = prefixPos + 1;
        Class clazz = PARAM_TO_TYPE_MAP.get(paramName.substring(prefixPos));
        if (clazz == null) {
            throw new IllegalArgumentException("Unknown workflow parameter: " + paramName);
        }
        // JQL and UUID are registered as String, so they take this branch and come back as raw
        // text.
        if (clazz.equals(String.class)) {
            return getNullSafeString(args, paramName);
        } else if (clazz.equals(Integer.class)) {
            return getInteger(args, paramName);
        } else if (clazz.equals(Boolean.class)) {
            return getBoolean(args, paramName);
        } else if (clazz.isEnum()) {
            return getEnumValue(args, paramName, clazz);
        } else if (clazz.equals(Field.class)) {
            // No issue is passed, so a custom field is returned without checking its configuration
            // context.
            return getField(fieldManager, args, paramName, null);
        } else if (clazz.equals(Status.class)) {
            return getStatus(constantsManager, args, paramName);
        } else if (clazz.equals(LinkEnd.class)) {
            return getLinkEnd(args, paramName);
        } else if (clazz.equals(ApplicationUser.class)) {
            return getApplicationUser(userManager, args, paramName);
        } else {
            throw new IllegalArgumentException("Workflow parameter of type " + clazz + " not implemented.");
        }
    }

    /**
     * This is the generic converter method to extract the values of an params that could contain multiple values (delimeted with MULTIPLE_VALUES_SPLITTER)
     *
     * @param fieldManager     needed to convert field ids to field and check for valid field config
     * @param userManager      needed to convert usernames to users
     * @param constantsManager needed to convert status ids to status instances
     * @param args             workflow params
     * @param paramName        ID of the datatype i.e. to which JSU type shall we convert ({@link #LINK_END}
     * @return the converted values
     */
    public static Collection<Object> extractAndConvertMultiple(FieldManager fieldManager,
                                                               UserManager userManager,
                                                               ConstantsManager constantsManager,
                                                               Map<String, ?> args,
                                                               String paramName) {
        // A missing, null or empty value gives an empty list. Nothing is parsed in that case.
        String allValues = getNullSafeString(args, paramName);
        if (StringUtils.isEmpty(allValues)) {
            return Collections.emptyList();
        }
        List<Object> values = new ArrayList<>();
        // "@@" has no regex metacharacters, so it splits literally. Trailing empty pieces are
        // dropped, but an empty piece between two splitters is still converted. Unresolved pieces
        // stay in the list as null, in their original order.
        for (String singleValue : allValues.split(MULTIPLE_VALUES_SPLITTER)) {
            // Each piece is passed as a one-entry map, so it runs through exactly the single-value
            // conversion and passes its assertions. For example, "10000@@10001" under "status"
            // gives two status lookups.
            Map<String, String> simulatedSingleValueArgs = Collections.singletonMap(paramName, singleValue);
            Object o = extractAndConvert(fieldManager, userManager, constantsManager, simulatedSingleValueArgs, paramName);
            values.add(o);
        }
        return values;
    }

    /**
     * Returns null for a missing key or a null value. Any other value is turned into text with
     * toString.
     */
    private static String getNullSafeString(Map<String, ?> args, String paramName) {
        // These asserts run only when assertions are enabled. Otherwise a null map fails at
        // args.get.
        assert (args != null);
        assert (paramName != null);

        Object o = args.get(paramName);
        return Objects.toString(o, null);
    }

    /**
     * Converts a workflow parameter map with values of unknown type to a Map<String, String>.
     * If all values already are strings (or null), the map itself is returned, or a copy of it if requested.
     *
     * @param mapOfUnknownValue component
     * @param copyMap           whether a map that already holds only strings shall be copied
     * @return validated Map
     */
    public static Map<String, String> transformToMapOfStringValues(Map<String, ?> mapOfUnknownValue, boolean copyMap) {
        // A null map gives null, not an empty map.
        if (mapOfUnknownValue == null) {
            return null;
        }
        if (mapOfUnknownValue.values().stream().allMatch(v -> (v == null) || (v instanceof String))) {
            // If no copy is requested, the caller's own map is returned, so writes to the result
            // change it.
            return copyMap ? new HashMap<>((Map<String, String>) mapOfUnknownValue) : (Map<String, String>) mapOfUnknownValue;
        }
        return mapOfUnknownValue.entrySet().stream()
                .collect(HashMap<String, String>::new, (m, e) -> m.put(e.getKey(), Objects.toString(e.getValue(), null)), HashMap::putAll);
    }

    public static String getText(Map<String, ?> args) {
        return getNullSafeString(args, TEXT);
    }

    public static String getText(String prefix, Map<String, ?> args) {
        return getNullSafeString(args, prefix + PREFIX_SEPARATOR + TEXT);
    }

    public static Integer getInteger(Map<String, ?> args) {
        return getInteger(args, INTEGER);
    }

    public static Integer getInteger(String prefix, Map<String, ?> args) {
        return getInteger(args, prefix + PREFIX_SEPARATOR + INTEGER);
    }

    /**
     * Missing, non-numeric and out-of-int-range values all give null. For example, "12" gives 12,
     * while "abc" and "3000000000" give null.
     */
    private static Integer getInteger(Map<String, ?> args, String paramName) {
        try {
            return Integer.parseInt(getNullSafeString(args, paramName));
        } catch (Exception e) {
            // returning null is consistent with other utility methods, although it might result in weird errors down the stream... sigh
            return null;
        }
    }

    public static Boolean getBoolean(Map<String, ?> args) {
        return getBoolean(args, BOOLEAN);
    }

    public static Boolean getBoolean(String prefix, Map<String, ?> args) {
        return getBoolean(args, prefix + PREFIX_SEPARATOR + BOOLEAN);
    }

    /**
     * This never returns null. Only "true", in any letter case, gives true. A missing or any other
     * value gives false.
     */
    private static Boolean getBoolean(Map<String, ?> args, String paramName) {
        return Boolean.valueOf(getNullSafeString(args, paramName));
    }

    private static <T extends Enum<T>> T getEnumValue(Map<String, ?> args, String paramName, Class<T> enumType) {
        assert (args != null);
        assert (paramName != null);
        // The enum class must be the one registered for the name's suffix, or for the whole name
        // when it has no separator.
        assert (paramName.contains(PREFIX_SEPARATOR) && PARAM_TO_TYPE_MAP
                .get(paramName.substring(paramName.lastIndexOf(PREFIX_SEPARATOR) + 1))
                .equals(enumType) || PARAM_TO_TYPE_MAP.get(paramName).equals(enumType));

        Object o = args.get(paramName);
        // A missing or empty value gives null instead of failing the lookup.
        if ((o == null) || "".equals(o)) {
            return null;
        }

        // Matching is by exact, case-sensitive constant name. An unknown name gives null.
        try {
            return Enum.valueOf(enumType, o.toString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static LinkEnd getLinkEnd(Map<String, ?> args) {
        return getLinkEnd(args, LINK_END);
    }

    public static LinkEnd getLinkEnd(String prefix, Map<String, ?> args) {
        return getLinkEnd(args, prefix + PREFIX_SEPARATOR + LINK_END);
    }

    public static String getJqlParam(String prefix, Map<String, ?> args) {
        return getNullSafeString(args, prefix + PREFIX_SEPARATOR + JQL);
    }

    private static LinkEnd getLinkEnd(Map<String, ?> args, String paramName) {
        String linkEndConfigId = getNullSafeString(args, paramName);
        return getLinkEnd(linkEndConfigId);
    }

    /**
     * The first configured link end that matches wins. An empty id and an unmatched id both give
     * null, but only an unmatched id is logged as an error.
     */
    public static LinkEnd getLinkEnd(String linkEndConfigId) {
        if (StringUtils.isNotEmpty(linkEndConfigId)) {
            for (LinkEnd linkEnd : SortedConfigLists.getLinkEnds(true)) {
                if (linkEnd.matches(linkEndConfigId)) {
                    return linkEnd;
                }
            }
            LOG.error("No link found for '" + linkEndConfigId + "'. Please check your configuration.");
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("No such link end configured");
        }

        return null;
    }

    private static ApplicationUser getApplicationUser(UserManager userManager, Map<String, ?> args, String paramName) {
        String applicationUserUsername = getNullSafeString(args, paramName);
        // A blank name gives null without asking the user manager.
        if (StringUtils.isBlank(applicationUserUsername)) {
            return null;
        }

        // The lookup tries the user name first and falls back to the user key.
        ApplicationUser applicationUser = userManager.getUserByName(applicationUserUsername);
        if (applicationUser != null) {
            return applicationUser;
        }

        // try finding by using alternative identifier (the user key)
        applicationUser = userManager.getUserByKeyEvenWhenUnknown(applicationUserUsername);
        if (!userManager.isUserExisting(applicationUser)) {
            // the user returned for the key may not exist (e.g. deleted), so a warning is issued
            LOG.warn("Nonexistent user: " + applicationUserUsername);
        }
        // Whatever the key lookup returned is passed on, even when the user does not exist. In
        // that case only a warning marks the problem.
        return applicationUser;
    }

    public static ApplicationUser getApplicationUser(UserManager userManager, String prefix, Map<String, ?> args) {
        return getApplicationUser(userManager, args, prefix + PREFIX_SEPARATOR + APPLICATION_USER);
    }

    public static Field getField(FieldManager fieldManager, Map<String, ?> args) {
        return getField(fieldManager, args, FIELD, null);
    }

    public static Field getField(FieldManager fieldManager, Map<String, ?> args, Issue issue) {
        return getField(fieldManager, args, FIELD, issue);
    }

    public static Collection<Field> getMultipleFields(FieldManager fieldManager, Map<String, ?> args) {
        // No issue is given, so custom fields are not checked against an issue's configuration.
        return getMultipleValueObjects(args, FIELD, s -> getField(fieldManager, s, null));
    }

    private static Field getField(FieldManager fieldManager, Map<String, ?> args, String paramName, Issue issue) {
        String fieldId = WorkflowParamsUtil.getNullSafeString(args, paramName);
        return getField(fieldManager, fieldId, issue);
    }

    /**
     * A system field is always returned. A custom field is returned only when no issue is given or
     * it has a configuration relevant to that issue. Otherwise the result is null.
     */
    private static Field getField(FieldManager fieldManager, String fieldId, Issue issue) {
        if (StringUtils.isNotEmpty(fieldId)) {
            Field field = fieldManager.getField(fieldId);
            if (field != null) {
                if ((!fieldManager.isCustomField(field)) || (issue == null) || (((CustomField) field)
                        .getRelevantConfig(issue) != null)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Field found in parameters for this workflow element: " + field.getName());
                    }

                    return field;
                } else {
                    // The issue is non-null here, because a null issue returns the field above.
                    LOG.warn(
                            "No valid field configuration for field " + fieldId + " with current issue " + issue.getKey());
                }
            } else {
                LOG.error("No field with id '" + fieldId + "'. Please check your configuration.");
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("No field configured for this workflow element.");
        }

        return null;
    }

    /**
     * @param constantsManager constant manager need to create the {@link Status status} object
     * @param args             workflow params
     * @return the Status object or null if no status can be retrieved
     */
    public static Status getStatus(ConstantsManager constantsManager, Map<String, ?> args) {
        return getStatus(constantsManager, args, STATUS);
    }

    public static Collection<Status> getMultipleStatuses(ConstantsManager constantsManager, Map<String, ?> args) {
        return getMultipleValueObjects(args, STATUS, s -> getStatus(constantsManager, s));
    }

    /**
     * The id is passed on as read, including null. A status that cannot be found gives null, as
     * documented above.
     */
    public static Status getStatus(ConstantsManager constantsManager, Map<String, ?> args, String paramName) {
        String statusId = WorkflowParamsUtil.getNullSafeString(args, paramName);
        return getStatus(constantsManager, statusId);
    }


    @SuppressWarnings("deprecation")
    private static Status getStatus(ConstantsManager constantsManager, String statusId) {
        return constantsManager.getStatus(statusId);
    }

    public static ScopeType getScopeType(Map<String, ?> args) {
        return getEnumValue(args, SCOPE_TYPE, ScopeType.class);
    }

    public static ScopeType getScopeType(String prefix, Map<String, ?> args) {
        return getEnumValue(args, prefix + PREFIX_SEPARATOR + SCOPE_TYPE, ScopeType.class);
    }

    public static ScopeTarget getScopeTarget(String prefix, Map<String, ?> args) {
        return getEnumValue(args, prefix + PREFIX_SEPARATOR + SCOPE_TARGET, ScopeTarget.class);
    }

    /**
     * Reads fixed keys: "scopeType", "source-scopeTarget", "destination-scopeTarget",
     * "scopeSource-linkEnd" and "scopeDestination-linkEnd".
     */
    public static Scope getScope(Map<String, ?> args) {
        ScopeType scopeType = getScopeType(args);
        ScopeTarget sourceScopeTarget = WorkflowParamsUtil.getScopeTarget("source", args);
        ScopeTarget destinationScopeTarget = WorkflowParamsUtil.getScopeTarget("destination", args);
        LinkEnd sourceLinkEnd = WorkflowParamsUtil.getLinkEnd("scopeSource", args);
        LinkEnd destinationLinkEnd = WorkflowParamsUtil.getLinkEnd("scopeDestination", args);

        // A missing or unknown scope type becomes NONE. Targets and link ends may stay null.
        if (scopeType == null) scopeType = ScopeType.NONE;
        return new Scope(scopeType, sourceScopeTarget, destinationScopeTarget, sourceLinkEnd, destinationLinkEnd);
    }

    /**
     * This works like extractAndConvertMultiple but applies the given function to each piece. Null
     * results stay in the list.
     */
    private static <R> Collection<R> getMultipleValueObjects(Map<String, ?> args, String paramName, Function<String, R> objectValueFunction) {
        String allParamValues = WorkflowParamsUtil.getNullSafeString(args, paramName);
        if (StringUtils.isEmpty(allParamValues)) {
            return Collections.emptyList();
        }
        List<R> valueObjects = new ArrayList<>();
        for (String singleValue : allParamValues.split(MULTIPLE_VALUES_SPLITTER)) {
            R valueObject = objectValueFunction.apply(singleValue);
            valueObjects.add(valueObject);
        }
        return valueObjects;
    }

}
