package ch.lorlenix.jira.jsu.util.condition.checkers;

import ch.lorlenix.jira.jsu.util.condition.ConditionChecker;

/**
 * Public way into this package: converts both values with the converter of a ValueType, then
 * compares them with the snipet of an Operator.
 */
public class ComparingChecker implements ConditionChecker {
  /**
   * The kinds of values that can be compared, each with the converter that makes them comparable.
   */
  public enum ValueType {
    STRING(new ConverterString()),
    NUMBER(new ConverterNumber()),
    DATE(new ConverterDate()),
    DATE_WITHOUT_TIME(new ConverterDateWithoutTime());

    private final ValueComparableFactory<?> converter;

    ValueType(final ValueComparableFactory<?> converter) {
      this.converter = converter;
    }
  }

  /**
   * The comparisons that can be made, each with the snipet that performs it.
   */
  public enum Operator {
    GREATER(new SnipetG()),
    GREATER_EQUAL(new SnipetGE()),
    EQUAL(new SnipetE()),
    LESS_EQUAL(new SnipetLE()),
    LESS(new SnipetL()),
    NOT_EQUAL(new SnipetNE());

    private final ComparingSnipet snipet;

    Operator(final ComparingSnipet snipet) {
      this.snipet = snipet;
    }
  }

  private final ValueComparableFactory<?> converter;
  private final ComparingSnipet snipet;

  public ComparingChecker(final ValueType valueType, final Operator operator) {
    this.converter = valueType.converter;
    this.snipet = operator.snipet;
  }

  /**
   * Both values go through the same converter, so they are mutually comparable; a value the
   * converter cannot handle makes it throw.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean checkValues(final Object indexValue, final Object comparand) {
    final Comparable<Comparable<?>> comp1 = (Comparable<Comparable<?>>) converter.getComparable(indexValue);
    final Comparable<?> comp2 = converter.getComparable(comparand);
    return snipet.compareObjects(comp1, comp2);
  }
}
