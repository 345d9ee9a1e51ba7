package ch.lorlenix.jira.jsu.util.condition;

import ch.lorlenix.jira.jsu.util.condition.checkers.ComparingChecker;

/**
 * The kind of values compared (string, number, date, date without time). The instances are the
 * constants of ConditionCheckerFactory.
 */
public final class ComparisonType {
    private final ComparingChecker.ValueType valueType;

    ComparisonType(final ComparingChecker.ValueType valueType) {
        this.valueType = valueType;
    }

    ComparingChecker.ValueType getValueType() {
        return valueType;
    }
}
