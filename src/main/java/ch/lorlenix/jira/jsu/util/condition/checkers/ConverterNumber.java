/*
 * Turns numbers and numeric strings into Double so that values of different numeric types compare
 * on one scale; for example, Integer 3 and the string "3.0" both become 3.0. Null and blank
 * strings give null, and other types throw NumberFormatException.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

import javax.annotation.Nullable;

class ConverterNumber implements ValueComparableFactory<Void> {
  @Override
  public Comparable<?> getComparable(final Object object) {
    return getComparableWithOptions(object, null);
  }

  @Override
  public Comparable<?> getComparableWithOptions(@Nullable final Object object, @Nullable final Void options) {
    if (object == null) {
      return null;
    }

    final double numberValue;
    if (object instanceof String) {
      String s = (String) object;
      if (s.trim().length() == 0) {
        return null;
      }

      // Text that does not parse as a number throws NumberFormatException here.
      numberValue = Double.valueOf(s);
    } else if (object instanceof Number) {
      numberValue = ((Number) object).doubleValue();
    } else {
      throw new NumberFormatException();
    }

    return Double.valueOf(numberValue);
  }
}
