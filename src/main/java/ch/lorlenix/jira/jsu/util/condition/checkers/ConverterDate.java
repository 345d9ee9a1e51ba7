/*
 * Normalizes date values for comparison: null or an empty string yields null, a Calendar is
 * returned with its seconds and milliseconds cleared so that times compare to the minute, and any
 * other type throws UnsupportedOperationException. The options argument is ignored.
 */
package ch.lorlenix.jira.jsu.util.condition.checkers;

import java.util.Calendar;

import javax.annotation.Nullable;

class ConverterDate implements ValueComparableFactory<Void> {
  @Override
  public Comparable<?> getComparable(final Object object) {
    return getComparableWithOptions(object, null);
  }

  @Override
  public Comparable<?> getComparableWithOptions(@Nullable final Object object, @Nullable final Void options) {
    if (object == null || "".equals(object)) {
      return null;
    } else if (object instanceof Calendar) {
      Calendar cal = (Calendar) object;
      // The caller's Calendar instance is changed in place and returned, not copied.
      cal.clear(Calendar.SECOND);
      cal.clear(Calendar.MILLISECOND);
      return cal;
    } else {
      throw new UnsupportedOperationException("Unsupported value type " + object);
    }
  }
}
