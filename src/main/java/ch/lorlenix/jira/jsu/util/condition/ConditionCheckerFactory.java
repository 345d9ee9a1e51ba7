package ch.lorlenix.jira.jsu.util.condition;

import ch.lorlenix.jira.jsu.util.condition.checkers.ComparingChecker;
import ch.lorlenix.jira.jsu.util.condition.checkers.ComparingChecker.Operator;
import ch.lorlenix.jira.jsu.util.condition.checkers.ComparingChecker.ValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * Provides the comparison and condition types and builds the checker for a pair of them.
 */
@Component
public class ConditionCheckerFactory {
    public static final ComparisonType STRING = new ComparisonType(ValueType.STRING);
    public static final ComparisonType NUMBER = new ComparisonType(ValueType.NUMBER);
    /**
     * Compares Calendars to the minute; seconds and milliseconds are ignored.
     */
    public static final ComparisonType DATE = new ComparisonType(ValueType.DATE);
    /**
     * Compares Calendars by calendar day only.
     */
    public static final ComparisonType DATE_WITHOUT_TIME = new ComparisonType(ValueType.DATE_WITHOUT_TIME);

    /**
     * The ids are stored in workflow descriptors, so they must not change.
     */
    public static final ConditionType GREATER = new ConditionType("1", ">", "jsu.condition.greater", Operator.GREATER);
    public static final ConditionType GREATER_EQUAL = new ConditionType("2", ">=", "jsu.condition.greater_equal", Operator.GREATER_EQUAL);
    public static final ConditionType EQUAL = new ConditionType("3", "=", "jsu.condition.equal", Operator.EQUAL);
    public static final ConditionType LESS_EQUAL = new ConditionType("4", "<=", "jsu.condition.less_equal", Operator.LESS_EQUAL);
    public static final ConditionType LESS = new ConditionType("5", "<", "jsu.condition.less", Operator.LESS);
    public static final ConditionType NOT_EQUAL = new ConditionType("6", "!=", "jsu.condition.not_equal", Operator.NOT_EQUAL);

    private static final List<ConditionType> CONDITION_TYPES = Collections.unmodifiableList(Arrays.asList(
            GREATER, GREATER_EQUAL, EQUAL, LESS_EQUAL, LESS, NOT_EQUAL));

    /**
     * The comparison types by the id that workflow descriptors store, so the ids must not change.
     * The map order is the display order.
     */
    private static final Map<String, ComparisonType> COMPARISON_TYPES;

    static {
        final Map<String, ComparisonType> comparisonTypes = new LinkedHashMap<>();
        comparisonTypes.put("string", STRING);
        comparisonTypes.put("number", NUMBER);
        comparisonTypes.put("date", DATE);
        comparisonTypes.put("dateWithoutTime", DATE_WITHOUT_TIME);
        COMPARISON_TYPES = Collections.unmodifiableMap(comparisonTypes);
    }

    /**
     * Returns a checker that converts both values as the comparison type says and compares them
     * with the condition.
     */
    public ConditionChecker getChecker(final ComparisonType comparison, final ConditionType condition) {
        return new ComparingChecker(comparison.getValueType(), condition.getOperator());
    }

    /**
     * Null or an unknown id gives null.
     */
    @Nullable
    public ConditionType findConditionById(@Nullable final String id) {
        if (id == null) {
            return null;
        }

        for (ConditionType conditionType : CONDITION_TYPES) {
            if (conditionType.getId().equals(id)) {
                return conditionType;
            }
        }

        return null;
    }

    /**
     * All condition types in display order; the list is unmodifiable.
     */
    public List<ConditionType> getConditionTypes() {
        return CONDITION_TYPES;
    }

    /**
     * Null or an unknown id gives null.
     */
    @Nullable
    public ComparisonType findComparisonById(@Nullable final String id) {
        if (id == null) {
            return null;
        }

        return COMPARISON_TYPES.get(id);
    }

    /**
     * The ids of all comparison types in display order; the list is unmodifiable.
     */
    public List<String> getComparisonTypeIds() {
        return Collections.unmodifiableList(new ArrayList<>(COMPARISON_TYPES.keySet()));
    }
}
