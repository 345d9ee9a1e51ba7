package ch.lorlenix.jira.jsu.util.subfunctions;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the sub-function kinds, each with a string name that toString returns. A static map,
 * filled once when the class is initialized, lets valueOfSubFunction turn that name back into the
 * constant.
 */
public enum SubFunctionType {

    COPY_FIELD_FROM_ORIGIN_TO_ORIGIN("CopyFieldFromOriginToOrigin"),
    COPY_FIELD_FROM_ORIGIN_TO_NEW("CopyFieldFromOriginToNew"),
    SET_FIELD("SetField");

    private final String subFunctionName;

    private static final Map<String, SubFunctionType> BY_VALUE = new HashMap<>();

    static {
        // Each name must be unique, or a later constant would replace an earlier one in the map.
        for (SubFunctionType e: SubFunctionType.values()) {
            BY_VALUE.put(e.subFunctionName, e);
        }
    }

    SubFunctionType(String subFunctionName) {

        this.subFunctionName = subFunctionName;
    }

    @Override public String toString() {

        return subFunctionName;
    }

    public static SubFunctionType valueOfSubFunction(String subFunctionName) {


        // The lookup is exact and case-sensitive; an unknown or null name returns null rather than
        // throwing, unlike valueOf.
        return BY_VALUE.get(subFunctionName);
    }
}
