/*
 * Tests the checkers the factory builds for each comparison type (string, number, date, date
 * without time) combined with one of six operators, and the lookup of operators by id.
 * assertOrdered runs every operator over three pairs of values, and assertResults compares each
 * outcome with a row of expected booleans given in OPERATORS order, so each test reads as a truth
 * table. A new factory is created for each test.
 */
package ch.lorlenix.jira.jsu.util.condition;

import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.EQUAL;
import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.GREATER;
import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.GREATER_EQUAL;
import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.LESS;
import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.LESS_EQUAL;
import static ch.lorlenix.jira.jsu.util.condition.ConditionCheckerFactory.NOT_EQUAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class ConditionCheckerFactoryTest {
    /**
     * This order fixes the meaning of each position in the boolean rows passed to assertResults.
     */
    private static final ConditionType[] OPERATORS = {GREATER, GREATER_EQUAL, EQUAL, LESS_EQUAL, LESS, NOT_EQUAL};

    private final ConditionCheckerFactory factory = new ConditionCheckerFactory();

    @Test
    void stringsCompareAsText() {
        // As text "10" sorts before "9"; surrounding blanks are trimmed away.
        assertOrdered(ConditionCheckerFactory.STRING, "10", "9", " 10 ");
    }

    @Test
    void numbersCompareByValueAcrossTypes() {
        // An Integer 9 is less than the string "10", and the double 9.0 equals 9, so values of
        // different Java types and numeric strings are converted to numbers before comparing.
        assertOrdered(ConditionCheckerFactory.NUMBER, 9, "10", 9.0d);
        // "-2.50" equals -2.5 as a number, though not as text.
        assertOrdered(ConditionCheckerFactory.NUMBER, -2.5d, 3L, "-2.50");
    }

    @Test
    void datesCompareToTheMinute() {
        // 10:30:05 and 10:30:59 compare equal while 10:31:00 is greater, so seconds are dropped
        // and minutes are kept.
        assertOrdered(ConditionCheckerFactory.DATE,
                calendar(2024, Calendar.MARCH, 1, 10, 30, 5),
                calendar(2024, Calendar.MARCH, 1, 10, 31, 0),
                calendar(2024, Calendar.MARCH, 1, 10, 30, 59));
    }

    @Test
    void datesWithoutTimeCompareByDay() {
        // Two times of the same day compare equal whatever the hour; any time on the next day is
        // greater.
        assertOrdered(ConditionCheckerFactory.DATE_WITHOUT_TIME,
                calendar(2024, Calendar.MARCH, 1, 8, 0, 0),
                calendar(2024, Calendar.MARCH, 2, 0, 0, 0),
                calendar(2024, Calendar.MARCH, 1, 23, 59, 59));
        // Across a year boundary, 23:00 on the last day is less than 01:00 on the following day,
        // though only two hours apart, and equal to 00:01 on its own day.
        assertOrdered(ConditionCheckerFactory.DATE_WITHOUT_TIME,
                calendar(2023, Calendar.DECEMBER, 31, 23, 0, 0),
                calendar(2024, Calendar.JANUARY, 1, 1, 0, 0),
                calendar(2023, Calendar.DECEMBER, 31, 0, 1, 0));
    }

    @Test
    void emptyValuesAreEqualToEachOtherOnly() {
        // Expected results in OPERATORS order: >, >=, =, <=, <, !=
        assertResults(ConditionCheckerFactory.NUMBER, null, "  ", false, true, true, true, false, false);
        // For strings, an empty value against "a" is neither less, greater nor equal; only !=
        // holds.
        assertResults(ConditionCheckerFactory.STRING, null, "a", false, false, false, false, false, true);
        // The same holds for a date compared with an empty string.
        assertResults(ConditionCheckerFactory.DATE, calendar(2024, Calendar.MARCH, 1, 0, 0, 0), "",
                false, false, false, false, false, true);
    }

    @Test
    void findsConditionsByStoredId() {
        // Six operators, and each id finds the very same instance; null and an unknown id give
        // null.
        assertEquals(6, factory.getConditionTypes().size());
        for (ConditionType conditionType : factory.getConditionTypes()) {
            assertSame(conditionType, factory.findConditionById(conditionType.getId()));
        }
        assertNull(factory.findConditionById(null));
        assertNull(factory.findConditionById("unknown"));
    }

    /**
     * Checks all operators on low against high, high against low and low against a value equal
     * to low after conversion.
     */
    private void assertOrdered(ComparisonType type, Object low, Object high, Object sameAsLow) {
        // Low against high: only <=, < and != hold.
        assertResults(type, low, high, false, false, false, true, true, true);
        assertResults(type, high, low, true, true, false, false, false, true);
        // Values equal after conversion: only >=, = and <= hold.
        assertResults(type, low, sameAsLow, false, true, true, true, false, false);
    }

    /**
     * The failure message holds value, operator mnemonic and comparand, so a failing row names the
     * operator that broke.
     */
    private void assertResults(ComparisonType type, Object value, Object comparand, boolean... expected) {
        for (int i = 0; i < OPERATORS.length; i++) {
            assertEquals(expected[i], factory.getChecker(type, OPERATORS[i]).checkValues(value, comparand),
                    value + " " + OPERATORS[i].getMnemonic() + " " + comparand);
        }
    }

    /**
     * The month is a zero-based Calendar constant; seconds are kept so the minute test can tell
     * values apart.
     */
    private static Calendar calendar(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month, day, hour, minute, second);
    }
}
